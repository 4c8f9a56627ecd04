/*
 * Dialog fragment base whose onCreateDialog logs the call under the concrete subclass's simple
 * name and then returns null.
 */
package pl.brilemex.client.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.brilemex.client.util.Logger;

public class BaseDialogFragment extends SherlockDialogFragment {

    public BaseDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.log(getClass().getSimpleName(), "onCreateDialog");
        return null;
    }
}
