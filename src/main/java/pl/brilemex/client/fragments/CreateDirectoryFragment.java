/*
 * Dialog that asks for a folder name, prefilled with the name passed to getInstance. It hands the
 * typed text to the hosting activity when the keyboard's Done action fires, then closes. The name
 * travels in the fragment arguments under the key name, so it is still there if the fragment is
 * recreated. onCreateView reads it back, focuses the field and opens the soft keyboard. The host
 * activity must implement EditNameDialogListener.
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

public class CreateDirectoryFragment extends SherlockDialogFragment implements TextView.OnEditorActionListener{

    private EditText directoryName;


    public static CreateDirectoryFragment getInstance(String name) {
        CreateDirectoryFragment f = new CreateDirectoryFragment();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        f.setArguments(bundle);
        return f;
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String name = getArguments().getString("name");
        View view = inflater.inflate(R.layout.fragment_directory_name, container);
        directoryName = (EditText) view.findViewById(R.id.dir_name);
        directoryName.setText(name);
        getDialog().setTitle(R.string.title_create_directory);
        directoryName.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        directoryName.setOnEditorActionListener(this);
        return view;
    }



    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other editor action returns false, so the default handling for that key still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Throws ClassCastException if the host activity does not implement the listener.
            EditNameDialogListener activity = (EditNameDialogListener) getActivity();
            activity.onFinishEditDialog(directoryName.getText().toString());
            dismiss();
            return true;
        }
        return false;
    }


    public interface EditNameDialogListener {
        void onFinishEditDialog(String inputText);
    }
}
