/*
 * An alert whose OK button closes it and reopens the directory creator in MainActivity with the
 * name stored under "name", so the user can change it.
 */
package pl.brilemex.client.fragments.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import pl.brilemex.client.MainActivity;

public class AlertDialogDirectoryExists extends BaseAlertDialogFragment {

	public static AlertDialogDirectoryExists getInstance(String message, String dirName) {
		AlertDialogDirectoryExists fragment = new AlertDialogDirectoryExists();
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("name", dirName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected DialogInterface.OnClickListener getPositiveButtonListener() {
		return new DismissDialogListener();
	}

	@Override
	protected DialogInterface.OnClickListener getNegativeButtonListener() {
		// No negative listener is needed, because the builder in BaseAlertDialogFragment adds only
		// the positive button.
		return null;
	}

	private class DismissDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			((MainActivity) getActivity()).showDirectoryCreatorFragment(getArguments().getString("name"));
		}
	}
}
