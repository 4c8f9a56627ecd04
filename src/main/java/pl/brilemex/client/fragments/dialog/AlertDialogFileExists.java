/*
 * A dialog offering Replace, Rename and Cancel for a file upload. It extends BaseDialogFragment
 * directly and builds its own three buttons. The upload details saved in getInstance are read back
 * in onCreateDialog and handed unchanged to MainActivity.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.BaseDialogFragment;

public class AlertDialogFileExists extends BaseDialogFragment {

	/**
	 * parentId is stored with putLong, so it is unboxed here and read back as a primitive long.
	 */
	public static AlertDialogFileExists getInstance(String message, String parentPath, String filePath, Long parentId, String fileName) {

		AlertDialogFileExists fragment = new AlertDialogFileExists();
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("parentPath", parentPath);
		args.putString("filePath", filePath);
		args.putLong("parentId", parentId);
		args.putString("fileName", fileName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		final String parentPath = getArguments().getString("parentPath");
		final String filePath = getArguments().getString("filePath");
		final Long parentId = getArguments().getLong("parentId");
		final String fileName = getArguments().getString("fileName");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		AlertDialog alertDialog = builder.create();

		// Replace calls uploadFile with the saved arguments plus true. Rename passes the same
		// arguments to renameFile instead.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.replace_label), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
				((MainActivity) getActivity()).uploadFile(parentPath, filePath, parentId, true, fileName);
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.rename_label), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
				((MainActivity) getActivity()).renameFile(parentPath, filePath, parentId, fileName);
			}
		});

		// Cancel needs no code, because an AlertDialog button closes the dialog after its listener
		// runs.
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		return alertDialog;
	}
}
