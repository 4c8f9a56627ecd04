/*
 * An alert with an OK button that closes it and a Settings button that opens the system settings
 * screen. It overrides getAlert to add the second button to the builder from
 * BaseAlertDialogFragment.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import pl.brilemex.client.R;

public class AlertDialogSettingsFragment extends BaseAlertDialogFragment {

	public static AlertDialogSettingsFragment getInstance(String message) {
		AlertDialogSettingsFragment fragment = new AlertDialogSettingsFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected AlertDialog.Builder getAlert(String message) {
		AlertDialog.Builder builder = super.getAlert(message);
		// The negative button gets its own SettingsDialogListener here; getNegativeButtonListener
		// returns an equivalent listener, but this builder does not call it.
		builder.setNegativeButton(getString(R.string.settings), new SettingsDialogListener());
		return builder;
	}

	@Override
	protected DialogInterface.OnClickListener getPositiveButtonListener() {
		return new DismissDialogListener();
	}

	@Override
	protected DialogInterface.OnClickListener getNegativeButtonListener() {
		return new SettingsDialogListener();
	}

	private class DismissDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	private class SettingsDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			// ACTION_SETTINGS opens the device's main settings screen rather than a specific page.
			startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		}
	}
}
