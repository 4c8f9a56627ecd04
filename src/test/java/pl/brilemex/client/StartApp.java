/*
 * Walks through the app's first screens with Robolectric and prints each one: the launcher,
 * registration, the main screen, a logout back to the start screen, and a login. follow() ties the
 * steps together. It takes the activity a click just started, builds it, lets its background work
 * settle and prints its visible text, so each step works on the screen the previous one opened.
 */
package pl.brilemex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The app's start as its users see it, with Robolectric as the device and the stand-in server from
 * stubs/: the launcher activity, the screens it opens, a registration and a login, each screen
 * printed. Run by the README's start command; not part of the test suite.
 */
@RunWith(StubServerRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The email and password system properties choose the account; without them, a fresh email
		// and the shared test password are used.
		String email = System.getProperty("email", TestApp.newEmail());
		String password = System.getProperty("password", TestApp.PASSWORD);

		Activity start = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
		start.findViewById(R.id.start_register_button).performClick();
		Activity register = follow(start);
		type(register, R.id.firstName_editText, "Ann");
		type(register, R.id.lastName_editText, "Smith");
		type(register, R.id.email_editText, email);
		type(register, R.id.password_editText, password);
		System.out.println("register as " + email);
		register.findViewById(R.id.createAccount_button).performClick();
		// A successful registration opens MainActivity; the cast fails if anything else is opened.
		MainActivity main = (MainActivity) follow(register);

		// logout starts the next screen, which follow picks up as the start screen whose login
		// button is clicked.
		main.logout();
		start = follow(main);
		start.findViewById(R.id.start_login_button).performClick();
		Activity login = follow(start);
		type(login, R.id.editText_email, email);
		type(login, R.id.editText_password, password);
		System.out.println("log in as " + email);
		login.findViewById(R.id.login_button).performClick();
		follow(login);
	}

	/** Starts the activity that the given one opens, as the device would, and prints it. */
	private static Activity follow(final Activity from) throws Exception {
		// peek waits without consuming; the intent is taken off the queue only on the next line.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class named in the intent is loaded and checked to be an Activity before Robolectric
		// builds it.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity next = Robolectric.buildActivity(type, intent).setup().get();
		// settle gives tasks started during setup time to finish, so the printed screen shows
		// their results.
		TestApp.settle();
		System.out.println("\n== " + type.getSimpleName() + " ==");
		print(next.getWindow().getDecorView(), "  ");
		return next;
	}

	/**
	 * An invisible view hides its whole subtree. A TextView, buttons included, prints its text,
	 * and an empty EditText prints its hint in brackets: an empty field with hint Email prints
	 * [Email], or [null] when it has no hint. An AdapterView prints one line per adapter item,
	 * each prefixed with a dash, and any other ViewGroup is walked child by child at the same
	 * indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0 && view instanceof EditText) {
				text = "[" + ((EditText) view).getHint() + "]";
			}
			if (text.length() > 0) {
				System.out.println(indent + text);
			}
		} else if (view instanceof AdapterView) {
			// Rows are built fresh from the adapter rather than read from laid-out children, so
			// items without a laid-out row print too.
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			for (int i = 0; i < count; i++) {
				print(adapter.getView(i, null, (ViewGroup) view), indent + "- ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
