/*
 * A dialog for renaming the file at a given path: it prefills the current name and, on the
 * keyboard's Done action, reports the old path and the new path in the same directory to the
 * hosting activity through RenameFileDialogListener, then closes.
 */
package pl.brilemex.client.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;

import pl.brilemex.client.R;

public class RenameFileFragment extends SherlockDialogFragment implements TextView.OnEditorActionListener {

	private File file;
	private EditText fileName;
	private String path;

	public interface RenameFileDialogListener {
		void onRenameFinishEditDialog(String oldPath, String newPath);
	}

	/**
	 * The path travels in the arguments bundle under "path", so onCreateView can read it back.
	 */
	public static RenameFileFragment getInstance(String path) {
		RenameFileFragment frag = new RenameFileFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		path = getArguments().getString("path");
		file = new File(path);

		View view = inflater.inflate(R.layout.fragment_directory_name, container);
		fileName = (EditText) view.findViewById(R.id.dir_name);
		fileName.setText(file.getName());
		getDialog().setTitle(R.string.title_rename_file);

		// Requesting focus together with SOFT_INPUT_STATE_VISIBLE opens the keyboard with the
		// current name already in the field.
		fileName.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		fileName.setOnEditorActionListener(this);

		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// The hosting activity must implement RenameFileDialogListener, or this cast throws
			// ClassCastException.
			RenameFileDialogListener activity = (RenameFileDialogListener) getActivity();
			String parentPath = file.getParent();
			// The slash is added only when it is missing. For /sdcard/a/b.jpg the parent /sdcard/a
			// becomes /sdcard/a/, while for /b.jpg the parent / is kept, so exactly one separator
			// precedes the typed name.
			if (!parentPath.endsWith("/")) {
				parentPath += "/";
			}
			activity.onRenameFinishEditDialog(path, parentPath + fileName.getText().toString());
			dismiss();
			return true;
		}
		return false;
	}
}
