/*
 * Serves as the common parent activity: it wraps each subclass layout in a base frame that also
 * holds an offline banner, installs a process-wide crash logger, and starts FavouritesService when
 * it is not already running. Static flags shared by every activity track focus, back presses and
 * whether the app left the foreground. onStop marks a trip to the background, and the next onStart
 * of any subclass runs an automatic login unless that subclass opted out. handleApiException turns
 * each exception type into a dialog, the offline banner or a return to StartActivity.
 */
package pl.brilemex.client;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.ex.AccessTokenException;
import pl.brilemex.client.ex.DirectoryExistsException;
import pl.brilemex.client.ex.EmptySearchResultException;
import pl.brilemex.client.ex.FileExistsException;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.fragments.dialog.AlertDialogManager;
import pl.brilemex.client.os.AutoLoginAsyncTask;
import pl.brilemex.client.os.FileDownloadTask;
import pl.brilemex.client.os.LogoutAsyncTask;
import pl.brilemex.client.os.RenameFileAsyncTask;
import pl.brilemex.client.services.FavouritesService;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.widget.AnimatedRelativeLayout;

public class BaseActivity extends SherlockFragmentActivity {

	/**
	 * Static, so all activities share one value: the focus state last reported by any of them,
	 * adjusted after back presses in onWindowFocusChanged.
	 */
	public static boolean isWindowFocused;
	public static boolean isMenuOpened;
	/**
	 * Set by onBackPressed on screens other than MainActivity, StartActivity and SplashActivity,
	 * and cleared by the next focus loss.
	 */
	public static boolean isBackPressed;
	/**
	 * A subclass clears this before super.onCreate to skip the automatic login on the onStart that
	 * follows. applicationWillEnterForeground sets it back to true on every start, so the opt-out
	 * lasts for one start only.
	 */
	public static boolean isAutologin = true;

	/**
	 * Created on first use by getRepository; read it through that method rather than this field.
	 */
	private Repository repository;

	/** The handler the process had before the app's own; crashes are handed on to it. */
	private static final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Assigned by subclasses; only its status is read here, to keep the automatic login from
	 * starting during a download.
	 */
	protected FileDownloadTask fileDownloadTask;
	protected RenameFileAsyncTask renameFileAsyncTask;

	/**
	 * Set in onStop when another package's activity is on top, and consumed by the next onStart of
	 * any activity.
	 */
	public static boolean isAppWentToBg = false;

	protected PreferencesManager preferencesManager;

	/**
	 * Container that the overridden setContentView inflates subclass layouts into.
	 */
	private FrameLayout layoutBase;
	private ImageButton offlineHideButton;
	private AnimatedRelativeLayout offlineLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The superclass version is called because this class's override inflates into layoutBase,
		// which does not exist until the base layout is in place.
		super.setContentView(R.layout.activity_base);

		// This replaces the default handler for every thread in the process. Each onCreate
		// installs a new one, which logs the thread name and message and then hands the throwable
		// on to the process's earlier handler, so a crash still ends the app.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread,
					Throwable throwable) {
				Logger.log(thread.getName(), throwable.getMessage());
				if (systemHandler != null) {
					systemHandler.uncaughtException(thread, throwable);
				}
			}
		});

		preferencesManager = new PreferencesManager(getBaseContext());

		layoutBase = (FrameLayout) findViewById(R.id.layout_base);
		offlineLayout = (AnimatedRelativeLayout) findViewById(R.id.layout_offline);
		offlineHideButton = (ImageButton) findViewById(R.id.offline_close);

		offlineLayout.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));
		offlineLayout.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));

		offlineHideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideOfflineMessage();
			}
		});

		// Runs in every subclass's onCreate, but startFileObserver checks first, so the service is
		// not started again while it is running.
		startFileObserver();
	}

	/**
	 * Adds the subclass layout as children of layoutBase instead of replacing the window content,
	 * so the offline banner from activity_base stays on screen. It can only be called after
	 * onCreate here has run, because layoutBase is null until then.
	 */
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResID, layoutBase);
	}

	@Override
	protected void onStart() {
		super.onStart();
		applicationWillEnterForeground();
	}

	@Override
	protected void onStop() {
		super.onStop();
		applicationDidEnterBackground();
	}

	@Override
	public void onBackPressed() {
		// Back on the main, start and splash screens leaves isBackPressed unchanged.
		if (!(this instanceof MainActivity) && !(this instanceof StartActivity) && !(this instanceof SplashActivity))
			isBackPressed = true;

		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		isWindowFocused = hasFocus;

		// A focus loss that follows a back press comes from this screen closing, so it is reported
		// as still focused and the flag is consumed. Any other change stores hasFocus as it is.
		if (isBackPressed && !hasFocus) {
			isBackPressed = false;
			isWindowFocused = true;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Returns the same Repository for the life of this activity, built from the base context.
	 */
	public Repository getRepository() {
		if (this.repository == null) {
			this.repository = new Repository(getBaseContext());
		}
		return this.repository;
	}

	/**
	 * A null exception does nothing. Types are tested in order and the first match wins; anything
	 * unmatched shows its own message in an alert.
	 */
	public void handleApiException(Exception ex) {

		if (ex != null) {
			if (ex instanceof OfflineException) {
				handleOfflineException();
			} else if (ex instanceof AccessTokenException) {
				handleAccessTokenException();
			} else if (ex instanceof WebserviceException) {
				handleWebserviceException((WebserviceException) ex);
			} else if (ex instanceof DirectoryExistsException) {
				handleDirectoryExistsException((DirectoryExistsException) ex);
			} else if (ex instanceof FileExistsException) {
				handleFileExistsException((FileExistsException) ex);
			} else if (ex instanceof EmptySearchResultException) {
				handleEmptySearchResultException();
			} else if (ex instanceof HttpHostConnectException) {
				handleHttpHostConnectException();
			} else {
				AlertDialogManager.showAlertDialog(this, ex.getMessage());
			}
		}
	}

	private void handleOfflineException() {
		showOfflineMessage();
	}

	/**
	 * Sends the user to StartActivity with the autologin message in the "message" extra; this
	 * activity is not finished.
	 */
	private void handleAccessTokenException() {
		Intent intent = new Intent(this, StartActivity.class);
		intent.putExtra("message", getString(R.string.message_autologin_exception));
		startActivity(intent);
	}

	private void handleWebserviceException(WebserviceException exception) {
		// Each known error code shows the string resource of the same name, and an unknown code is
		// shown as raw text. getError() is expected to be non-null, since equals is called on it.
		String error = exception.getError();
		if (error.equals("invalid_grant")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.invalid_grant));
		} else if (error.equals("no_firstname")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.no_firstname));
		} else if (error.equals("empty_firstname")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.empty_firstname));
		} else if (error.equals("firstname_invalid_value")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.firstname_invalid_value));
		} else if (error.equals("empty_lastname")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.empty_lastname));
		} else if (error.equals("lastname_invalid_value")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.lastname_invalid_value));
		} else if (error.equals("no_email")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.no_email));
		} else if (error.equals("invalid_email")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.invalid_email));
		} else if (error.equals("no_password")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.no_password));
		} else if (error.equals("password_too_short")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.password_too_short));
		} else if (error.equals("password_equals_email")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.password_equals_email));
		} else if (error.equals("password_is_weak")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.password_is_weak));
		} else if (error.equals("user_exists")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.user_exists));
		} else if (error.equals("user_not_exists")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.user_not_exists));
		} else if (error.equals("invalid_request")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.invalid_request));
		} else if (error.equals("invalid_client")) {
			AlertDialogManager.showAlertDialog(this,
					getString(R.string.invalid_client));
		} else {
			AlertDialogManager.showAlertDialog(this, exception.getError());

		}
	}

	private void handleDirectoryExistsException(
			DirectoryExistsException exception) {

		String name = exception.getName();

		String message = getString(R.string.message_directory_exists_exception);
		AlertDialogManager.showDirectoryExistsDialog(
				getSupportFragmentManager(), message, name);
	}

	private void handleFileExistsException(FileExistsException exception) {

		// UPLOAD passes the parent folder, local file and name on to the dialog so it has what it
		// needs to act on the upload. LOCAL shows a fixed message, and any other type shows
		// nothing.
		switch (exception.getExceptionType()) {
		case UPLOAD:
			String parentPath = exception.getParentPath();
			String filePath = exception.getFilePath();
			Long parentId = exception.getParentId();
			String fileName = exception.getFileName();
			
			String message = getString(R.string.message_file_exists_exception);
			AlertDialogManager.showFileExistsDialog(getSupportFragmentManager(), message, parentPath, filePath, parentId, fileName);			
			break;
		case LOCAL:
			AlertDialogManager.showAlertDialog(this, "Plik o podanej nazwie ju\u017c istnieje");
			break;
		default:
			break;
		}
	}

	private void handleEmptySearchResultException() {
		AlertDialogManager.showAlertDialog(this,
				getString(R.string.message_empty_search_result));
	}

	private void handleHttpHostConnectException() {
		AlertDialogManager.showAlertDialog(this,
				getString(R.string.message_server_not_responding));
	}

	/**
	 * The login runs only when the app came back from the background, isAutologin is set, no
	 * download task is running and this is not SplashActivity. For example, returning while a
	 * download runs skips the login but still clears isAppWentToBg.
	 */
	private void applicationWillEnterForeground() {
		if (isAppWentToBg) {
			isAppWentToBg = false;
			boolean fileDownloadTaskRunning = isFileDownloadTaskRunning();

			if(isAutologin && !fileDownloadTaskRunning && !(this instanceof SplashActivity)) {
				AutoLoginAsyncTask autoLoginAsyncTask = new AutoLoginAsyncTask(this, getResources());
				autoLoginAsyncTask.doExecute();				
			}
		}		
		isAutologin = true;
	}

	public void applicationDidEnterBackground() {

		// DirectoriesActivity screens close as soon as they stop.
		if(this instanceof DirectoriesActivity){
			finish();
		}
		
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the top activity of the most recent task. When it still belongs to this package,
		// as when moving between this app's own screens, the flag stays false.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (!topActivity.getPackageName().equals(getPackageName())) {
				isAppWentToBg = true;
			}
		}
	}

	
	/**
	 * FavouritesService is started only when no running service matches its class. notRunning
	 * stays true when no match is found.
	 */
	private void startFileObserver(){
		final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		boolean notRunning = true;
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (FavouritesService.class.getName().equals(service.service.getClassName())) {
		    	notRunning = false;
		        break;
		    }
		}
		
		if(notRunning){
			Intent intent = new Intent(this, FavouritesService.class);
			startService(intent);
		}		
	}
	
	
	/**
	 * True only for a task that exists and is RUNNING; a PENDING or FINISHED task counts as not
	 * running.
	 */
	public boolean isFileDownloadTaskRunning(){
		
		if(fileDownloadTask == null || fileDownloadTask.getStatus() != AsyncTask.Status.RUNNING)
			return false;
		
		return true;
	}

	public void logout() {
		LogoutAsyncTask logoutAsyncTask = new LogoutAsyncTask(BaseActivity.this,getResources());
		logoutAsyncTask.doExecute();
	}

	/**
	 * Shown for an OfflineException. The close button hides it with GONE, so it takes no space
	 * until it is shown again.
	 */
	private void showOfflineMessage() {
		offlineLayout.setVisibility(View.VISIBLE);
	}

	private void hideOfflineMessage() {
		offlineLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The dialog cannot be cancelled, so it closes only through one of its two buttons, and each
	 * button stores a different connection type in preferences.
	 */
	protected void showConnectionTypeChooser() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder.setMessage(R.string.title_connection_type).setCancelable(false)
				.setPositiveButton("WiFi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// jesli ok zapisz typ polaczenia wifi
						preferencesManager.setConnectionType(1);
					}
				}).setNegativeButton("WiFi + mobile", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// jesli wifi + mobile zapisz typ polaczenia
						preferencesManager.setConnectionType(2);

					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
