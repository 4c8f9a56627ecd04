/*
 * Offers a shorter file menu with only the first three actions from FileOptionsDialog: share, add
 * to favourites and delete. The path passes through the argument bundle into a field in onCreate,
 * and the list click handler reads it from there. Each action casts the host activity to
 * MainActivity, so the dialog must be shown from that activity.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.FavouritesFragment;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.os.AddToFavouriteAsyncTask;
import pl.brilemex.client.os.DeleteMetadataAsyncTask;
import pl.brilemex.client.os.ShareAsyncTask;

public class FileShortOptionsDialog extends SherlockDialogFragment {

    /**
     * Set from the arguments in onCreate, before the dialog and its listener exist.
     */
    private String path;

    /**
     * Keeping the path in arguments lets it survive fragment recreation.
     */
    public static FileShortOptionsDialog newInstance(String path) {
        FileShortOptionsDialog fragment = new FileShortOptionsDialog();

        Bundle bundle = new Bundle();
        bundle.putString("path", path);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString("path");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.fileOptions_dialog_title)
               .setItems(R.array.fileOptionsShort_array, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                       // Indices follow fileOptionsShort_array, which is expected to hold exactly
                       // these three entries in this order.
                       switch (which) {
                           //Udostępnij
                           case 0:
                               ShareAsyncTask shareAsyncTask = new ShareAsyncTask((MainActivity) getActivity(), getResources());
                               shareAsyncTask.doExecute(path);
                               break;
                           //Dodaj do ulubionych
                           case 1:
                               // The add task needs the files fragment; when it is absent only the
                               // favourites refresh flag is set.
                               FilesFragment filesFragment = ((MainActivity) getActivity()).getFilesFragment();
                               if (filesFragment != null) {
                                   AddToFavouriteAsyncTask addToFavouriteAsyncTask = new AddToFavouriteAsyncTask(filesFragment, getResources());
                                   addToFavouriteAsyncTask.doExecute(path);
                               }

                               FavouritesFragment favouritesFragment = ((MainActivity) getActivity()).getFavouritesFragment();
                               if (favouritesFragment != null) {
                                   favouritesFragment.setRefresh(true);
                               }
                               break;

                           //Usuń
                           case 2:
                               // Hands the path to the metadata delete task, which runs on its own
                               // thread.
                               DeleteMetadataAsyncTask deleteTask = new DeleteMetadataAsyncTask((MainActivity) getActivity(), getResources());
                               deleteTask.doExecute(path);
                               break;
                       }
                   }
               });

        return builder.create();
    }
}
