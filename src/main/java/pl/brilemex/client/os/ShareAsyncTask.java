/*
 * Fetches a link for a remote path on the background thread and hands it to the main activity. The
 * constructor passes a progress message to the base task. Any exception is stored rather than
 * thrown, and onPostExecute forwards the link only when no exception was stored and the string is
 * non-empty.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;

public class ShareAsyncTask extends BaseAsyncTask<String, Integer, String> {

    private final MainActivity context;

    public ShareAsyncTask(MainActivity context, Resources resources) {
        super(context, resources, context.getString(R.string.message_generate_link));

        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;

        String path = params[0];
        try {
            result = repository.getLink(path);
            result = repository.getShortLink(path);
        } catch (Exception ex) {
            setApiException(ex);
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (getApiException() == null && result != null && !result.isEmpty()) {
            context.setShortLink(result);
        }

    }
}
