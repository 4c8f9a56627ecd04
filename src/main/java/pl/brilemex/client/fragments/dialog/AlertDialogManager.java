/*
 * Static entry points for the app's alerts. showAlertDialog builds and shows a plain AlertDialog
 * on the given context. The other methods create the matching dialog fragment and show it through
 * the FragmentManager under a fixed tag per dialog type.
 */
package pl.brilemex.client.fragments.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

public class AlertDialogManager {

	public static void showAlertDialog(Context context, String message) {
		// A null or empty message is replaced so the dialog never opens blank;
		// BaseAlertDialogFragment applies the same rule to the fragment dialogs.
		if (message == null || message.equals("")) {
			message = "UNKNOWN ERROR";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void showSettingsDialog(FragmentManager manager, String message) {
		AlertDialogSettingsFragment alertDialogSettingsFragment = AlertDialogSettingsFragment.getInstance(message);
		// The tag names the dialog inside the FragmentManager, so it can be found later by that
		// name.
		alertDialogSettingsFragment.show(manager, "alertDialogSettingsFragment");
	}

	public static void showEmptyDirectoryDialog(FragmentManager manager, String message) {
		AlertDialogEmptyDirectoryName alertDialogEmptyDirectoryName = AlertDialogEmptyDirectoryName.getInstance(message);
		alertDialogEmptyDirectoryName.show(manager, "alertDialogEmptyDirectoryName");
	}

	public static void showDirectoryExistsDialog(FragmentManager manager, String message, String name) {
		AlertDialogDirectoryExists alertDialogDirectoryExists = AlertDialogDirectoryExists.getInstance(message, name);
		alertDialogDirectoryExists.show(manager, "alertDialogDirectoryExists");
	}

	/**
	 * All upload details are passed along so the dialog's Replace and Rename buttons can act on
	 * the same file.
	 */
	public static void showFileExistsDialog(FragmentManager manager, String message, String parentPath, String filePath, Long parentId, String fileName) {
		AlertDialogFileExists alertDialogFileExists = AlertDialogFileExists.getInstance(message, parentPath, filePath, parentId, fileName);
		alertDialogFileExists.show(manager, "alertDialogFileExists");
	}
}
