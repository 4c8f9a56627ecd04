/*
 * Shows a folder's action menu, built from a subset of the file options array, and starts the
 * chosen action for the path the dialog was created with. Share and delete run as async tasks
 * bound to the MainActivity host. Rename asks that activity to show its rename fragment. Move
 * opens the folder picker, and its result is delivered to the host.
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
import pl.brilemex.client.os.DeleteMetadataAsyncTask;
import pl.brilemex.client.os.ShareAsyncTask;
import pl.brilemex.client.util.Constants;

/**
 * Menu of actions for one directory: the FileOptionsDialog actions that also apply to a folder.
 * The host must be MainActivity.
 */
public class DirectoryOptionsDialog extends SherlockDialogFragment {

    /**
     * Positions in R.array.fileOptions_array of share, delete, rename and move, in the order they
     * are listed here.
     */
    private static final int[] OPTIONS = { 0, 2, 3, 4 };

    private String path;

    /**
     * Create the dialog through this factory. The path travels in the fragment arguments, which
     * the framework restores when the dialog is recreated, and onCreate reads it back from there.
     */
    public static DirectoryOptionsDialog newInstance(String path) {
        DirectoryOptionsDialog fragment = new DirectoryOptionsDialog();

        Bundle bundle = new Bundle();
        bundle.putString("path", path);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so the click handler always sees the path.
        path = getArguments().getString("path");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] fileOptions = getResources().getStringArray(R.array.fileOptions_array);
        // Row labels reuse the file option strings, so a label changed there also changes here.
        String[] items = new String[OPTIONS.length];
        for (int i = 0; i < OPTIONS.length; i++) {
            // With OPTIONS as listed, items[0..3] take array entries 0, 2, 3 and 4; entry 1 never
            // appears.
            items[i] = fileOptions[OPTIONS[i]];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The clicked row is mapped back to its FileOptionsDialog index, so the cases match there.
        builder.setTitle(R.string.fileOptions_dialog_title)
               .setItems(items, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                       // Example: tapping the third row gives which 2, OPTIONS[2] is 3, so rename
                       // runs.
                       switch (OPTIONS[which]) {
                           //Udostępnij
                           case 0:
                               ShareAsyncTask shareAsyncTask = new ShareAsyncTask((MainActivity) getActivity(), getResources());
                               shareAsyncTask.doExecute(path);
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
                               // The picker gets the folder's current path under "oldPath", a
                               // different key from the "path" extra that DirectoriesActivity
                               // reads.
                               intent.putExtra("oldPath", path);
                               // The host activity receives the result under request code 3.
                               getActivity().startActivityForResult(intent, Constants.MOVE_FILE_CODE);
                               break;
                       }
                   }
               });

        return builder.create();
    }
}
