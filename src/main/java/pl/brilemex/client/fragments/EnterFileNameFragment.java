/*
 * Dialog asking for a file name, built on the same layout and Done-key flow as the directory
 * dialog. It also carries the parent path, file path and parent id of the file in its arguments.
 * When Done fires, the typed name and those three stored values go to the hosting activity, which
 * must implement EditFileNameDialogListener, and the dialog closes. Keeping the values in the
 * arguments rather than in fields means they are still there if the fragment is recreated.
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

import pl.brilemex.client.R;

public class EnterFileNameFragment extends SherlockDialogFragment implements TextView.OnEditorActionListener{

    private EditText fileName;
    public static EnterFileNameFragment getInstance(String name, String parentPath, String filePath, Long parentId) {
        EnterFileNameFragment f = new EnterFileNameFragment();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("parentPath", parentPath);
        bundle.putString("filePath", filePath);
        // putLong takes a primitive, so a null parentId fails here on unboxing; callers must pass
        // a value.
        bundle.putLong("parentId", parentId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String name = getArguments().getString("name");
        View view = inflater.inflate(R.layout.fragment_directory_name, container);

        fileName = (EditText) view.findViewById(R.id.dir_name);
        fileName.setText(name);
        getDialog().setTitle(R.string.title_create_directory);
        fileName.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        fileName.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false and keep their default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            EditFileNameDialogListener activity = (EditFileNameDialogListener) getActivity();

            activity.onFinishEditDialog(
                    fileName.getText().toString(),
                    getArguments().getString("parentPath"),
                    getArguments().getString("filePath"),
                    getArguments().getLong("parentId"));

            dismiss();
            return true;
        }
        return false;
    }

    public interface EditFileNameDialogListener {
        void onFinishEditDialog(String inputText, String parentPath, String filePath, Long parentId);
    }
}
