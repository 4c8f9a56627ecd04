/*
 * Downloads a remote file over HTTP with a progress dialog, either to open it or to save it into a
 * chosen directory. params[0] is the remote path and params[1] the target directory. A null
 * directory means open mode: the file goes under a hidden folder in the public Downloads
 * directory, an existing local copy is reused, and onPostExecute opens the result with an
 * ACTION_VIEW intent. After a download the local path is stored in the file's metadata, which is
 * what open mode later reuses.
 */
package pl.brilemex.client.os;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.fragments.dialog.AlertDialogManager;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.Utils;
import pl.brilemex.client.widget.HttpProgressDialog;

public class FileDownloadTask extends BaseAsyncTask<String, Integer, String> {

	private HttpProgressDialog progressDialog;
	private String mimeType;
	
	private final BaseActivity context;

	public FileDownloadTask(final BaseActivity context, final Resources resources) {
		// A null message with showProgress false keeps the base class from creating its own
		// dialog; orientation locking still applies.
		super(context, resources, null, false);
		this.context = context;
	}

	@Override
	protected String doInBackground(final String... params) {
		
		String result = null;
		boolean open = false;
		File file = null;
		URL url = null;
		
		HttpURLConnection conn = null;
		InputStream input = null;
		BufferedInputStream stream = null;
		FileOutputStream outStream = null;
		
		final String path = params[0];
		String saveTo = params[1];
		open = (saveTo == null);
		
		try {
			Metadata metadata = repository.getMetadataByPath(path);
			// When the file is to be opened, an existing earlier copy is returned without any network
			// use. A target directory always gets its own download.
			if (open && metadata.getLocalPath() != null) {
				File localFile = new File(metadata.getLocalPath());
				if (localFile.exists()) {
					result = localFile.getAbsolutePath();
					return result;
				}
			}
			
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			
			// The last path segment becomes the file name used in directory mode.
			url = new URL(WebDataSource.DL_PREFIX + "/1/files" + Utils.utfEncode(path));
			String name = Uri.parse(url.getPath()).getLastPathSegment();
			
			// A plain file with the directory's name is removed before the directory is created
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + ".filezooka");
			if (dir.exists() && !dir.isDirectory()) {
				File dir_tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + ".tmp");
				dir.renameTo(dir_tmp);
				dir.delete();
				dir_tmp.delete();
			}
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + ".filezooka");
			if (!dir.exists()) {
				dir.setWritable(true, false);
				dir.mkdir();
			}
			
			File baseDir;
			// Open mode mirrors the remote path under the hidden folder, so '/a/b.txt' becomes
			// '<folder>/a/b.txt'. Directory mode keeps only the name, so '/a/b.txt' with
			// '/sdcard/x' becomes '/sdcard/x/b.txt'.
			if (saveTo == null) {
				baseDir = dir;
				saveTo = dir.getAbsolutePath() + path;
			} else {
				baseDir = new File(saveTo);
				saveTo += File.separator +name;
			}
			
			File target = new File(saveTo);
			// A target that resolves outside its base directory, for example through '..' in the
			// remote path, is refused.
			if (!isInsideDirectory(baseDir, target)) {
				throw new IOException("Invalid file path: " + path);
			}
			file = target;
			file.getParentFile().mkdirs();
			
			final UserData userData = context.getRepository().getUserData();
	        
			Logger.log(getClass().getSimpleName(), url + " opening connection");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("X-Access-Token", userData.getAccessToken());
			conn.connect();
			input = conn.getInputStream();
			// getContentLength() returns -1 when the server sends no length, and then no progress
			// is published.
			int totalSize = conn.getContentLength();

			outStream = new FileOutputStream(file);
			stream = new BufferedInputStream(input, 4096);
			
			byte data[] = new byte[4096];
			int count;
			int read_total = 0;
			int percentage = 0;
			int old_percentage = 0;
			
			while ((count = stream.read(data)) != -1) {
				// A cancelled task stops between chunks and returns null; the finally block still
				// closes the streams and the connection.
				if (isCancelled()) {
					return null;
				}
				if (totalSize > 0) {
					read_total = read_total+count;
					// Example: 2048 of 8192 bytes read gives 0.25, times 100, so 25 is published.
					float rt = (float)read_total/(float)totalSize;
					rt = rt*100;
					percentage = (int)rt;
					publishProgress(percentage);
					if (old_percentage != percentage) {
						old_percentage = percentage;
					}
				}
				outStream.write(data, 0, count);
			}
			
			metadata.setLocalPath(file.getAbsolutePath());
			repository.saveMetadata(metadata, false);
				
		} catch (Exception ex) {
			// Network state is checked at failure time, so a failure while offline is reported as
			// OfflineException in place of the original exception.
			if (!Utils.checkNetworkStatus(context)) {
				setApiException(new OfflineException());
			} else {
				setApiException(ex);	
			}
		} finally {
			// Closing errors are ignored so they cannot replace a stored exception or the result.
			// This block also runs for the early returns above.
			try {
				if (outStream != null) {
					outStream.flush();
					outStream.close();
				}
				if (input != null) {
					input.close();
				}
				if (stream != null) {
					stream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ioe) {
			}				
		}
		// Only open mode returns a path; a directory download returns null, so nothing is opened.
		// After a failure file can still be set, but the stored exception stops onPostExecute from
		// opening it.
		result = open && file != null ? file.getAbsolutePath() : null;  
		return result;			
	}

	/**
	 * Canonical paths resolve '..' and symbolic links before the comparison. The trailing
	 * separator stops a sibling such as '/base2' from matching '/base'.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new HttpProgressDialog(context, this);
		progressDialog.setup(context.getString(R.string.title_download_progress));
		progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The download dialog is dismissed before the base class reports errors and restores
		// orientation.
		progressDialog.dismiss();
		super.onPostExecute(result);
		if (getApiException() == null && result != null) {
			File file = null;
			try {
				mimeType = Utils.getMimeType(result);
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				file = new File(result);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Shown when no installed app handles ACTION_VIEW for the file's MIME type.
				AlertDialogManager.showAlertDialog(context, context.getResources().getString(R.string.message_unable_open_file, file.getName()));
			} catch (Exception ex) {
				AlertDialogManager.showAlertDialog(context, ex.getMessage());
			}
		}
	}
}
