/*
 * Logs a user in from an email and password form and sends them on afterwards. The login click
 * checks the input in order (blank fields first, then email format) and only hands valid values to
 * a LoginAsyncTask. navigateToStart picks the next screen from the intent that opened this
 * activity. When that intent asked to send a file, the shared stream is passed along. A second
 * button opens a dialog about login problems.
 */
package pl.brilemex.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;

import pl.brilemex.client.fragments.LoginProblemDialog;
import pl.brilemex.client.fragments.dialog.AlertDialogManager;
import pl.brilemex.client.os.LoginAsyncTask;
import pl.brilemex.client.util.Validators;

public class LoginActivity extends BaseActivity {

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button loginProblemButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emailEditText = (EditText) findViewById(R.id.editText_email);
        passwordEditText = (EditText) findViewById(R.id.editText_password);
        loginButton = (Button) findViewById(R.id.login_button);
        loginProblemButton = (Button) findViewById(R.id.loginProblem_button);

        loginButton.setOnClickListener(onLoginButtonClick);
        loginProblemButton.setOnClickListener(onLoginProblemClick);
    }


    /**
     * The email is lowercased before any check, so validation and login both see the lowercased
     * form. The blank check trims both fields, but the password is sent untrimmed, so a password
     * with edge spaces keeps them.
     */
    private final View.OnClickListener onLoginButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String email = emailEditText.getText().toString().toLowerCase();
            String password = passwordEditText.getText().toString();

            if (email.trim().equals("") || password.trim().equals("")) {
                AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.message_empty_field));
            } else if (!Validators.validateEmail(email)) {
                AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.message_email_not_valid));
            } else {
                LoginAsyncTask loginAsyncTask = new LoginAsyncTask(LoginActivity.this, getResources());
                loginAsyncTask.doExecute(email, password);
            }
        }
    };


    private final View.OnClickListener onLoginProblemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginProblemDialog loginProblemDialog = new LoginProblemDialog();
            loginProblemDialog.show(getSupportFragmentManager(), "loginProblemDialog");
        }
    };

    /**
     * The action bar's home (up) button acts as the back key. Every other item goes to the base
     * class, and its return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * With an "isSend" extra of true, the EXTRA_STREAM from this activity's intent is forwarded as
     * an ACTION_SEND to the directories activity. Without the extra, or when it is false, the main
     * screen opens. Both use NEW_TASK with TASK_ON_HOME.
     */
    public void navigateToStart() {
        Intent intent;
        boolean isSend = getIntent().getBooleanExtra("isSend", false);
        if (isSend) {
            intent = new Intent(this, DirectoriesFilezookaActivity.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));

        } else {
            intent = new Intent(this, MainActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
    }
}
