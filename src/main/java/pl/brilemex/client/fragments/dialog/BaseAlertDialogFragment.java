/*
 * The base for the alert fragments: onCreateDialog reads the "message" argument, substitutes
 * UNKNOWN ERROR when it is null or empty, and builds the dialog from getAlert. Subclasses may
 * override getAlert to add buttons, while the base builder sets only an OK button wired to
 * getPositiveButtonListener.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.brilemex.client.fragments.BaseDialogFragment;
import pl.brilemex.client.util.Logger;

public abstract class BaseAlertDialogFragment extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		if (message == null || message.equals("")) {
			message = "UNKNOWN ERROR";
		}
		if (message != null && !message.equals("")) {
			AlertDialog.Builder builder = getAlert(message);
			// If a subclass returns null from getAlert, this method logs the message and returns
			// null.
			if (builder != null) {
				return builder.create();
			}
		}
		Logger.log(AlertDialogFragment.class.getSimpleName(), message);
		return null;
	}

	protected AlertDialog.Builder getAlert(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton("OK", getPositiveButtonListener());
		return builder;
	}

	protected abstract DialogInterface.OnClickListener getPositiveButtonListener();

	protected abstract DialogInterface.OnClickListener getNegativeButtonListener();
}
