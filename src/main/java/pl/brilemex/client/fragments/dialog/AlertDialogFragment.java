/*
 * A plain message alert whose only button, OK, closes it. The text comes from the "message"
 * argument, and the base class shows a null or empty one as UNKNOWN ERROR.
 */
package pl.brilemex.client.fragments.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends BaseAlertDialogFragment {

	public static AlertDialogFragment getInstance(String message) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected DialogInterface.OnClickListener getPositiveButtonListener() {
		return new DismissDialogListener();
	}

	@Override
	protected DialogInterface.OnClickListener getNegativeButtonListener() {
		return null;
	}

	private class DismissDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
