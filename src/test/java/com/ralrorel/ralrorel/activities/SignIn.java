package com.ralrorel.ralrorel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;

import org.robolectric.Robolectric;

/** Test helper: signs in through the login screen against the stand-in. */
final class SignIn {
    static final String LOGIN = "ann@example.test";
    static final String PASSWORD = "secret";

    private SignIn() {
    }

    /** Creates the account if needed, signs in and returns the login screen, which has asked for the main screen. */
    static LoginActivity signIn() {
        if (AppHost.server().account(LOGIN) == null) {
            AppHost.server().addAccount(LOGIN, PASSWORD);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEditText)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        System.out.println("S0 " + System.currentTimeMillis());
        AppHost.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }
}
