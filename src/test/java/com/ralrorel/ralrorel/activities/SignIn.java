package com.ralrorel.ralrorel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;

import org.robolectric.Robolectric;

import storageservice.StorageServer;

/** Test helper: an account on the stand-in, and sign-in to it through the login screen. */
final class SignIn {
    static final String LOGIN = "ann@example.test";
    static final String PASSWORD = "secret";

    private SignIn() {
    }

    /** A new account under LOGIN; it replaces an earlier test's one, whose sessions then no longer count. */
    static StorageServer.Account newAccount() {
        return AppHost.server().addAccount(LOGIN, PASSWORD);
    }

    /** Signs in to LOGIN's account and returns the login screen, which has asked for the main screen. */
    static LoginActivity signIn() {
        if (AppHost.server().account(LOGIN) == null) {
            newAccount();
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEditText)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        AppHost.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }
}
