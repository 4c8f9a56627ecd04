/*
 * Collects first name, last name, email and password on a registration screen, checks them one
 * after another with Validators, and passes input that clears every check to RegisterAsyncTask.
 * onCreate must run first, because it binds the EditText fields that the click listener reads. The
 * first failed check shows an alert dialog and stops the flow. navigateToStart clears the current
 * task and opens MainActivity in its place.
 */
package pl.brilemex.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;

import pl.brilemex.client.fragments.dialog.AlertDialogManager;
import pl.brilemex.client.os.RegisterAsyncTask;
import pl.brilemex.client.util.Validators;

/**
 * The {@link android.app.Activity activity} responsible for service registering.
 * 
 * 
 */
public class RegisterActivity extends BaseActivity {
	/**
	 * Input views, looked up in onCreate; they stay null until then, so the listener depends on
	 * onCreate having run.
	 */
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private Button createAccountButton;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Initializes user interface instances.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		firstNameEditText = (EditText) findViewById(R.id.firstName_editText);
		lastNameEditText = (EditText) findViewById(R.id.lastName_editText);
		emailEditText = (EditText) findViewById(R.id.email_editText);
		passwordEditText = (EditText) findViewById(R.id.password_editText);
		createAccountButton = (Button) findViewById(R.id.createAccount_button);

		// The listener field is set when the object is constructed, so it is already non-null when
		// onCreate attaches it here.
		createAccountButton.setOnClickListener(onCreateAccountClick);
	}

	/**
	 * Validates input (first name, last name, email, password) with validators
	 * and if it is valid starts the registration task.
	 */
	private final View.OnClickListener onCreateAccountClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String firstName = firstNameEditText.getText().toString();
			String lastName = lastNameEditText.getText().toString();
			String email = emailEditText.getText().toString().toLowerCase();
			String password = passwordEditText.getText().toString();

			// Checking conditions to register
			if (firstName.trim().equals("") || email.trim().equals("") || password.trim().equals("")) {
				// Last name is not part of this required check. Input made only of spaces counts
				// as empty, but later steps receive the untrimmed strings.
				AlertDialogManager.showAlertDialog(RegisterActivity.this, getString(R.string.message_empty_field));
			} else {

				// With a blank last name only the first name is validated. Otherwise the pair is
				// validated joined by one space, e.g. "Ann" and "Lee" become "Ann Lee".
				if (lastName.trim().isEmpty()) {
					if (!Validators.validateFirstName(firstName)) {
						AlertDialogManager.showAlertDialog(RegisterActivity.this,
								getString(R.string.message_firstname_not_valid));
						return;
					}
				} else {
					if (!Validators.validateName(firstName + " " + lastName)) {
						AlertDialogManager.showAlertDialog(RegisterActivity.this,
								getString(R.string.message_name_not_valid));
						return;
					}

				}

				if (!Validators.validateEmail(email)) {
					AlertDialogManager
							.showAlertDialog(RegisterActivity.this, getString(R.string.message_email_not_valid));
				} else {

					// The password check also receives the email (already lowercased) and the
					// activity as context.
					if (!Validators.validatePassword(RegisterActivity.this, password, email)) {
						AlertDialogManager.showAlertDialog(RegisterActivity.this,
								getString(R.string.message_password_weak));
					} else {
						RegisterAsyncTask registerAsyncTask = new RegisterAsyncTask(RegisterActivity.this,
								getResources());
						// lastName is passed as typed, so it can be empty or only spaces here.
						registerAsyncTask.doExecute(firstName, lastName, email, password);
					}
				}
			}
		}
	};

	/**
	 * {@inheritDoc}
	 * <p>
	 * When Up button is pressed it closes this {@link android.app.Activity activity}.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The Up button enabled in onCreate; treating it like Back closes this screen.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void navigateToStart() {
		Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK removes the existing task, so Back from MainActivity
		// cannot return to registration.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

}
