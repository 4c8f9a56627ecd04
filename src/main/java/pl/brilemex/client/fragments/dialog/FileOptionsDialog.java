/*
 * Presents a long-press menu of file actions for one path, chosen by list index from the
 * fileOptions_array resource. newInstance stores the path in the fragment arguments, onCreate
 * copies it into a field, and onCreateDialog builds the list whose click handler sends that path
 * to share, favourite, delete, rename, move or directory-chooser actions. Every action casts the
 * host activity to MainActivity, so the dialog must be shown from that activity. The handler does
 * not call dismiss; the dialog's list-item click closes it.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.brilemex.client.DirectoriesFilezookaActivity;
import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.FavouritesFragment;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.os.AddToFavouriteAsyncTask;
import pl.brilemex.client.os.DeleteMetadataAsyncTask;
import pl.brilemex.client.os.ShareAsyncTask;
import pl.brilemex.client.util.Constants;

public class FileOptionsDialog extends SherlockDialogFragment {

    /**
     * Path of the file the menu acts on, filled in onCreate and read by every branch of the click
     * handler.
     */
    private String path;

    /**
     * Puts the path into the argument bundle so that it is still there when the system recreates
     * the fragment, for example after rotation.
     */
    public static FileOptionsDialog newInstance(String path) {
        FileOptionsDialog fragment = new FileOptionsDialog();

        Bundle bundle = new Bundle();
        bundle.putString("path", path);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so the field is set before the click listener can
        // read it.
        path = getArguments().getString("path");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.fileOptions_dialog_title)
               .setItems(R.array.fileOptions_array, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                       // The indices follow the order of entries in fileOptions_array, so
                       // reordering that array changes which action each row starts.
                       switch (which) {
                           //Udostępnij
                           case 0:
                               ShareAsyncTask shareAsyncTask = new ShareAsyncTask((MainActivity) getActivity(), getResources());
                               shareAsyncTask.doExecute(path);
                               break;
                           //Dodaj do ulubionych
                           case 1:
                               // The favourite task is started only when the files fragment
                               // exists; otherwise the click adds nothing.
                               FilesFragment filesFragment = ((MainActivity) getActivity()).getFilesFragment();
                               if (filesFragment != null) {
                                   AddToFavouriteAsyncTask addToFavouriteAsyncTask = new AddToFavouriteAsyncTask(filesFragment, getResources());
                                   addToFavouriteAsyncTask.doExecute(path);
                               }

                               // Flags the favourites list for a refresh even when no add task was
                               // started, so its next reload happens either way.
                               FavouritesFragment favouritesFragment = ((MainActivity) getActivity()).getFavouritesFragment();
                               if (favouritesFragment != null) {
                                   favouritesFragment.setRefresh(true);
                               }
                               break;

                           //Usuń
                           case 2:
                               DeleteMetadataAsyncTask deleteTask = new DeleteMetadataAsyncTask((MainActivity) getActivity(), getResources());
                               deleteTask.doExecute(path);
                               break;

                           //Zmień nazwę
                           case 3:
                               ((MainActivity) getActivity()).showRenameFileFragment(path);
                               break;

                           //Przenieś do
                           case 4:
                               Intent intent = new Intent(getActivity(), DirectoriesFilezookaActivity.class);
                               intent.putExtra("oldPath", path);
                               // The result goes to the activity's onActivityResult under
                               // MOVE_FILE_CODE, not to this fragment, because the activity starts
                               // the request.
                               getActivity().startActivityForResult(intent, Constants.MOVE_FILE_CODE);
                               break;

                           // Rows 5 and 6 both open the directory chooser for the same path.
                           case 5:
                           case 6:
                               ((MainActivity) getActivity()).showDirectoryChooserFragment(path);
                               break;
                       }
                   }
               });

        return builder.create();
    }
}
