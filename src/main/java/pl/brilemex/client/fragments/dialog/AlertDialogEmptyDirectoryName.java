/*
 * An alert whose OK button closes it and reopens the directory creator in MainActivity with an
 * empty name, so the user can type a name again.
 */
package pl.brilemex.client.fragments.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import pl.brilemex.client.MainActivity;

public class AlertDialogEmptyDirectoryName extends BaseAlertDialogFragment {

	public static AlertDialogEmptyDirectoryName getInstance(String message) {
		AlertDialogEmptyDirectoryName fragment = new AlertDialogEmptyDirectoryName();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected DialogInterface.OnClickListener getPositiveButtonListener() {
		return new OpenDirectoryNameListener();
	}

	@Override
	protected DialogInterface.OnClickListener getNegativeButtonListener() {
		return null;
	}

	private class OpenDirectoryNameListener implements DialogInterface.OnClickListener {

		/**
		 * The host activity must be MainActivity for this cast to succeed.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			((MainActivity) getActivity()).showDirectoryCreatorFragment("");
		}
	}
}
