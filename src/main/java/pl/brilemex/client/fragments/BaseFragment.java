/*
 * Base for fragments hosted by MainActivity. onAttach stores the host and a new PreferencesManager
 * for subclasses to use. getRepository builds a Repository from the host's base context the first
 * time it is needed and reuses it afterwards. Subclasses supply their own tag through
 * getFragmentTag.
 */
package pl.brilemex.client.fragments;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.util.PreferencesManager;

public abstract class BaseFragment extends SherlockFragment {

    protected MainActivity activity;
    protected PreferencesManager preferencesManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (MainActivity) activity;
            preferencesManager = new PreferencesManager(activity);
        } catch (ClassCastException e) {
            // Any other host activity fails at attach time with a message naming that activity.
            throw new ClassCastException(activity.toString()
                    + " must be MainActivity");
        }
    }

    /**
     * The repository instance
     */
    private Repository repository;

    /**
     * Returns {@link BaseFragment#repository}, creating it on first use.
     */
    protected Repository getRepository() {
        // Reads the activity field, so this may only be called after onAttach.
        if (repository == null)
            repository = new Repository(activity.getBaseContext());

        return repository;
    }

    public abstract String getFragmentTag();
}
