/*
 * Shows a titled list of login-problem options taken from a string array. Choosing the first entry
 * opens an alert with the reset-password message, and choosing any other entry does nothing beyond
 * the list's own behaviour.
 */
package pl.brilemex.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.brilemex.client.R;
import pl.brilemex.client.fragments.dialog.AlertDialogManager;

public class LoginProblemDialog extends SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.loginProblem_dialog_title)
                .setItems(R.array.loginProblem_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based index of the tapped entry in loginProblem_array,
                        // so only index 0 has an action.
                        switch(which) {
                            case 0: // provide reset password
                                AlertDialogManager.showAlertDialog(getActivity(),
                                        getActivity().getString(R.string.message_reset_password));
                                break;
                        }
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
