/*
 * Downloads one server file into the app's external cache directory on a background thread, then
 * hands the saved file to a chosen activity through a send intent. The caller passes two arguments
 * to execute: a ResolveInfo for the target activity and the server path. doInBackground stores the
 * ResolveInfo in a field, and onPostExecute later reads that field to address the intent. An
 * HttpProgressDialog is shown from onPreExecute, fed percentages while bytes arrive, and dismissed
 * when the task ends. Any failure is recorded with setApiException and turns the result into null,
 * so no intent is sent.
 */
package pl.brilemex.client.os;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.fragments.dialog.AlertDialogManager;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.Utils;
import pl.brilemex.client.widget.HttpProgressDialog;

public class FileExportTask extends BaseAsyncTask<Object, Integer, File> {

	private final BaseActivity context;
	/**
	 * Set from params[0] in doInBackground and read in onPostExecute, so it is only valid after
	 * the download step has run.
	 */
	private ResolveInfo info;
	
	private HttpProgressDialog progressDialog;
	
	public FileExportTask(BaseActivity context, Resources resources) {
		super(context, resources, null, false);
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created here, before the background work starts, because onProgressUpdate
		// and onPostExecute both use it without checking for null.
		progressDialog = new HttpProgressDialog(context, this);
		progressDialog.setup(context.getString(R.string.title_download_progress));
		progressDialog.show();
	}
	
	@Override
	protected File doInBackground(Object... params) {
		File file = null;
		
		InputStream input = null;
        OutputStream output = null;
        HttpClient httpclient = null;
       
		// The argument order is fixed: the ResolveInfo comes first, then the server path as a
		// String.
		this.info = (ResolveInfo) params[0];		
		String path = (String) params[1];
		// Only the last path segment names the cache file. For example, "/docs/a b.pdf" becomes
		// "<external cache>/a b.pdf", so two server files with the same name overwrite each
		// other's cache copy.
		String filePath = context.getExternalCacheDir() + File.separator + new File(path).getName();
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			UserData userData = context.getRepository().getUserData();
			httpclient = new DefaultHttpClient();
			// Only spaces are escaped. For example, "/docs/a b.pdf" requests DL_PREFIX +
			// "/1/files/docs/a%20b.pdf", and every other character is sent as it is.
			HttpGet httpget = new HttpGet(WebDataSource.DL_PREFIX + "/1/files" + path.replaceAll(" ", "%20"));
			httpget.setHeader("X-Access-Token", userData.getAccessToken());
			HttpResponse response = httpclient.execute(httpget);
			// An error status, such as an expired token or a missing file, is reported instead of
			// its body being saved and shared as the file.
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				throw new WebserviceException("ERROR " + status, status);
			}
			HttpEntity entity = response.getEntity();
			if(entity != null){
				input = entity.getContent();
				long fileLength = entity.getContentLength();
				
				file = new File(filePath);
				output = new FileOutputStream(file);
				
				// The file is copied in 4096-byte chunks. Each chunk is written after the cancel
				// check and the progress update.
				byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        // Returning here still runs the finally block, which closes both streams
                        // and shuts the client down.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
			}		
		} catch (Exception e) {
			// The base class keeps the exception so it can be reported later. A cache file that was
			// only partly written is removed and not shared.
			setApiException(e);
			if (file != null)
				file.delete();
			file = null;
		} finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
 
            // Shutting down the connection manager releases the client's connections on success,
            // failure and cancel alike.
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
		}
		
		return file;
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first update switches the dialog from an indeterminate spinner to a 0 to 100 bar.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }
	
	@Override
	protected void onPostExecute(File result) {
		// The dialog is dismissed before anything else, so it closes whether or not a file was
		// produced.
		progressDialog.dismiss();
		super.onPostExecute(result);
		
		if (result != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				intent.setType(Utils.getMimeType(result.getAbsolutePath()));
				// The stream extra is the file: URL of the cached copy, and the MIME type is
				// derived from its path.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result.toURL().toString()));
				context.startActivity(intent);
			} catch (Exception e) {
				// A failure to start the chosen activity is shown as an alert with the exception
				// message and is not recorded as an API error.
				AlertDialogManager.showAlertDialog(context, e.getMessage());
			}
		}
	}
	
}
