/*
 * Common base for the app's background tasks. onPreExecute locks the screen orientation and,
 * unless disabled, shows a progress dialog. A subclass's doInBackground stores any failure with
 * setApiException instead of throwing. onPostExecute then releases the orientation, dismisses the
 * dialog, and either passes the stored exception to the activity's handleApiException or logs
 * success. Subclasses call super.onPostExecute first and use their result only when
 * getApiException() is null.
 */
package pl.brilemex.client.os;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.widget.HttpSimpleProgressDialog;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected final Repository repository;
	protected final Resources resources;
	protected final BaseActivity context;

	private final String progressMessage;
	private final boolean showProgress;
	
	private HttpSimpleProgressDialog progressDialog;
	private Exception apiException;
	
	public BaseAsyncTask(final BaseActivity context, final Resources resources) {
		this(context, resources, "");
	}
	
	public BaseAsyncTask(final BaseActivity context, final Resources resources, final String progressMessage) {
		this(context, resources, progressMessage, true);
	}
	
	/**
	 * The repository is taken from the activity once, here, and shared with subclasses.
	 * progressMessage is used only when showProgress is true.
	 */
	public BaseAsyncTask(final BaseActivity context, final Resources resources, final String progressMessage, boolean showProgress) {
		this.context = context;
		this.resources = resources;
		this.repository = context.getRepository();
		this.progressMessage = progressMessage;
		this.apiException = null;
		this.showProgress = showProgress;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public final AsyncTask<Params, Progress, Result> doExecute(Params... params) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
			executeOnExecutor(THREAD_POOL_EXECUTOR, params) :
			execute(params);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		blockOrientation();
		if (showProgress) {
			progressDialog = new HttpSimpleProgressDialog(context);
			progressDialog.setup(progressMessage);
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// FULL_SENSOR is set first. On success unblockOrientation replaces it with UNSPECIFIED
		// below; after an error it stays in effect.
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		if (progressDialog != null) {
			try {
				// Dismissing can throw once the dialog's window is no longer attached, so such
				// failures are only logged.
				progressDialog.dismiss();
			} catch (Exception ex) {
				Logger.log(getClass().getSimpleName(), ex);
			}
		}

		if (apiException != null) {
			context.handleApiException(apiException);
		} else {
			unblockOrientation();
			Logger.log(getClass().getSimpleName(), "onPostExecute");
		}
	}
	
	protected Exception getApiException() {
		return apiException;
	}
	
	/**
	 * The argument must not be null, since toString() is called on it for the log.
	 */
	protected void setApiException(Exception apiException) {
		this.apiException = apiException;
		Logger.log(getClass().getSimpleName(), apiException.toString());
	}
	
	/*
	 *  Keeps the screen in its current orientation while the task runs
	 */
	private void blockOrientation() {
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	private void unblockOrientation() { 
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
	}
}
