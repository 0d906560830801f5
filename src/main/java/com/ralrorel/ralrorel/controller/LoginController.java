/*
 * Drives the login screen: Login starts an authentication task on the shared model and tags it
 * with a fixed key. Because init registers this object as an auth listener, the model reports back
 * through authUpdate or authFailed. On success the credentials are saved to the app preferences
 * and the tabbed browser activity opens. On a failure with no service error, the browser still
 * opens offline if the same login was saved before and automatic sign-in is on. setLoginActivity
 * must be called before callbacks arrive, since they start activities and show messages through
 * it.
 */
package com.ralrorel.ralrorel.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSAuthListener;
import com.lanlenex.AOSTask;

public class LoginController implements AOSAuthListener {
	public static enum LoginStates
	{
		WAIT_INPUT, 
		LOGIN_STARTED,
		LOGIN_FINISHED,
		LOGIN_FAILED,
		NEXT_INTENT_STARTED		
	}
	
	private static final String SERVER_MESSAGE_LOGIN_WAS_FAILED = "Login was failed";

	private static final String TAG = "LoginController";
	/**
	 * Callbacks react only to tasks carrying this key and a sender; other auth tasks reaching this
	 * listener are ignored.
	 */
	private static final String loginKey = "loginScreen";

	private AOSModel model = null;
	private LoginActivity loginActivity = null;
	
	/**
	 * Static, so the value is shared by all controller instances; authFailed refreshes it from
	 * preferences.
	 */
	private static String lastLogin = null;

	private String login = "";
	private String password = "";
	
	private LoginStates state = LoginStates.WAIT_INPUT;

	public LoginController(AOSModel _model) {
		this.model = _model;
		init();
	}

	public void init() {
		loginActivity = null;
		this.model.addAuthListener(this);
	}

	public void Login(String _login, String _password) {
		Log.i(TAG, String.format("Login(%s, %s)", _login, "****"));
		this.login = _login;
		this.password = _password;
		AOSTask task = this.model.Login(_login, _password);
		task.setSender(this);
		task.setKey(loginKey);	
		setState(LoginStates.LOGIN_STARTED);
	}

	@Override
	public void authUpdate(AOSTask task) {
		Log.i(TAG, "authUpdate");

		// A reply that still carries an error is treated as a failure here, without showing a
		// message.
		if (task != null && task.getSender() != null && loginKey.equals(task.getKey())) {
			if (task.error() != null) {
				setState(LoginStates.LOGIN_FAILED);
			} else {
				
				// ShowTutorial is set and committed first; the login and password are then written
				// in a second, separate commit.
				SharedPreferences.Editor showTutorialEditor = model.getAppPreffs().edit();
				showTutorialEditor.putBoolean("ShowTutorial", true);
				showTutorialEditor.commit();
				
				SharedPreferences preffs = model.getAppPreffs();
				SharedPreferences.Editor ed = preffs.edit();
				
				ed.putString("Login", this.login);
				ed.putString("Password",
						this.password);
				
				ed.commit();
								
				// The browser controller is reset to CREATED and the restore mode set before
				// TabViewActivity starts.
				model.getMagicBrowserController().setState(FileBrowserController.FileBrowserStates.CREATED);

				Intent intent = new Intent(getLoginActivity(), TabViewActivity.class);
				model.setRestoreMode(AOSModel.AppRestoreMode.BROWSER);
				getLoginActivity().startActivity(intent);
				
				setState(LoginStates.LOGIN_FINISHED);
				model.setLoggined(true);
			}
		}

	}

	@Override
	public void authFailed(AOSTask task) {
		Log.i("Login", "authFailed");
		int act_error = 0;
		if (task != null && task.getSender() != null && loginKey.equals(task.getKey())) {
			if (task.error() != null) {

				// A service error selects the message by its code: 1 shows the wrong email or
				// password string, 23 the subscription expired string, 26 the server's own
				// description, and any other code a generic message.
				if (task.error().getServiceError() != null) {
					act_error = task.error().getServiceError().getCode();	
					
					setState(LoginStates.LOGIN_FAILED);

					switch (act_error) {
					case 1:
						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.wrong_email_or_password));
						break;
					case 26:
						AppHelper.showMessage(getLoginActivity(), task.error().getServiceError().getDescription());
						break;
					case 23:
						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.subscription_expired));
						break;
					default:
						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.oops3dot));
						break;
					}
				} else {

					// With no service error, the failure is handled as a connection problem.
					// Example: saved login "a", typed login "a", SineInAutomaticaly true and a
					// non-empty saved password give offline entry to the browser with loggined set
					// to false.
					SharedPreferences preffs = model.getAppPreffs();
					lastLogin = preffs.getString("Login", "");
					SharedPreferences.Editor ed = preffs.edit();
					String lastPass = preffs.getString("Password", "");
					
					boolean canAutologin = preffs.getBoolean("SineInAutomaticaly", false);
					
					// Automatic sign-in counts only when a password was saved as well.
					if(canAutologin && !lastPass.equals(""))
					{
						canAutologin = true;
					}
					else
					{
						canAutologin = false;
					}
					
					if (lastLogin.equals(LoginController.this.login) && canAutologin)
					{
						setState(LoginStates.LOGIN_FINISHED);
																
						model.getMagicBrowserController().setState(FileBrowserController.FileBrowserStates.CREATED);
						
						Intent intent = new Intent(getLoginActivity(), TabViewActivity.class);
						model.setRestoreMode(AOSModel.AppRestoreMode.BROWSER);
						getLoginActivity().startActivity(intent);
						
						Log.w(TAG, "Logined false in LoginController authFailed");
						model.setLoggined(false);
						
						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.connection_problem));
					} else 
					{
						setState(LoginStates.LOGIN_FAILED);
						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.connection_problem));
						
						// When no login was saved, the key is removed so it stays absent.
						if (lastLogin.equals("")) {
							ed.remove("Login");
						}
						ed.commit();
					}
				}
			}
		}

	}
	
	public void setLoginActivity(LoginActivity _loginActivity) {
		loginActivity = _loginActivity;
	}

	public LoginActivity getLoginActivity() {
		return loginActivity;
	}
	
	/**
	 * Stores the state, then notifies the attached activity; with no activity the state is only
	 * kept.
	 */
	public void setState(LoginStates _state)
	{
		state = _state;
		LoginActivity activity = getLoginActivity(); 
		if (activity != null)
			activity.OnStateChanged();
	}
	
	public LoginStates getState()
	{
		return state;
	}

}
