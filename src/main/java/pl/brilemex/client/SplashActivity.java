/*
 * Launcher screen that hands the start-up decision to SplashAsyncTask and then opens either the
 * start screen or the main screen.
 */
package pl.brilemex.client;

import android.content.Intent;
import android.os.Bundle;

import pl.brilemex.client.os.SplashAsyncTask;

/**
 * The launcher: opens the start screen or, for a stored user, the main screen.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SplashAsyncTask splashAsyncTask = new SplashAsyncTask(this, getResources());
		splashAsyncTask.doExecute();
	}

	public void navigateToLogin() {
		// Both exits finish the splash, so Back from the next screen does not land here again.
		startActivity(new Intent(this, StartActivity.class));
		finish();
	}

	public void navigateToMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
