/*
 * Entry screen with login and register buttons, each opening its own screen. Neither button
 * finishes this activity, so Back from login or registration returns here.
 */
package pl.brilemex.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.brilemex.client.fragments.dialog.AlertDialogManager;

/**
 * The first screen without a stored user: log in or register. A "message" extra is shown in a
 * dialog.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start);

		findViewById(R.id.start_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
			}
		});

		findViewById(R.id.start_register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, RegisterActivity.class));
			}
		});

		// Set by whoever opened this screen with a reason to show, such as a failed autologin; a
		// null extra shows no dialog.
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			AlertDialogManager.showAlertDialog(this, message);
		}
	}
}
