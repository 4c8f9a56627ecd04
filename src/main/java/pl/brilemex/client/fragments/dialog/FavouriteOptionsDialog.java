/*
 * Offers two actions on a favourite path, each run as an async task bound to the MainActivity
 * host: jump to the folder that holds the file, or drop the file from favourites. The path comes
 * in through fragment arguments, so it survives the dialog being recreated.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.os.NavigateToFileDirectoryAsyncTask;
import pl.brilemex.client.os.RemoveFromFavouriteAsyncTask;

/**
 * Menu of actions for one favourite: show it in its folder or remove it from favourites. The host
 * must be MainActivity.
 */
public class FavouriteOptionsDialog extends SherlockDialogFragment {

    private String path;

    public static FavouriteOptionsDialog newInstance(String path) {
        FavouriteOptionsDialog fragment = new FavouriteOptionsDialog();

        Bundle bundle = new Bundle();
        bundle.putString("path", path);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than in onCreateDialog. Both run before any click, so path is set by
        // then.
        path = getArguments().getString("path");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.fileOptions_dialog_title)
               .setItems(R.array.favouriteOptions_array, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                       // A position other than 0 or 1 matches no case, and the dialog just closes.
                       switch (which) {
                           //Pokaż w folderze
                           case 0:
                               NavigateToFileDirectoryAsyncTask navigateTask = new NavigateToFileDirectoryAsyncTask((MainActivity) getActivity(), getResources());
                               navigateTask.doExecute(path);
                               break;

                           //Usuń z ulubionych
                           case 1:
                               RemoveFromFavouriteAsyncTask removeTask = new RemoveFromFavouriteAsyncTask((MainActivity) getActivity(), getResources());
                               removeTask.doExecute(path);
                               break;
                       }
                   }
               });

        return builder.create();
    }
}
