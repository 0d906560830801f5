/*
 * Login screen that picks a tablet or default layout, wires the login and create-account buttons
 * and the password field's Done action, and paints a scaled splash bitmap behind a StretchPanel.
 * Shared state lives in the AOSModel singleton; the activity registers itself with the model's
 * login controller, and OnStateChanged turns the controller's LoginStates into enabled or disabled
 * inputs and a progress dialog. Submitting checks the e-mail, login and password before handing
 * them to the controller's Login call. While resumed, a runnable polls every 200 ms and scrolls
 * the form when the content window shrinks well below the display height. Back or app termination
 * resets the model to START and opens the home screen.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.LoginController;
import com.ralrorel.ralrorel.controller.SDcardAlertDialog;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.BitmapHelper;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.listeners.StateListener;
import com.ralrorel.ralrorel.widgets.StretchPanel;
import com.lanlenex.DeviceHelper;

import java.lang.ref.WeakReference;

public class LoginActivity extends AppActivity implements StateListener
{
	// region Constants
	private static final String TAG = "LoginActivity";

	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;

	private static final String loginKey = "loginScreen";

	/**
	 * Set by setUIwaitInput from the "Login" preference, or to an empty string when that key is
	 * absent.
	 */
	private static String lastLogin = null;
	/**
	 * Static keyboard-tracking state: -1 means unknown, and lastKeyboardState is 0 when the
	 * keyboard is judged hidden and 1 when shown. onCreate, onResume and the create-account click
	 * reset both fields to -1, so the next poll scrolls again.
	 */
	private static int lastOrientation = -1;
	private static int lastKeyboardState = -1;
	
	// endregion

	// region Fields

	private AOSModel model = null;

	/**
	 * Assigned in setBackgroundPictures, so onCreate must call that before
	 * setLoginFrameSizeLimitationForTablet, which reads it.
	 */
	private StretchPanel stretchedPanel;

	private EditText loginEditText = null;
	private EditText passwordEditText = null;

	private Button loginButton = null;
	private Button createAccountButton = null;

	private LinearLayout loginLayout = null;
	private ImageView logoImage = null;

	/**
	 * Captured from the text fields only when the login button listener runs.
	 */
	private String login = "";
	private String password = "";
	
	/**
	 * Set once in onCreate; chooses the layout and whether the tablet frame size limits apply.
	 */
	private boolean isTabletUI = false;

	/**
	 * Static so a later instance can reach and recycle the bitmap loaded by an earlier one; weak,
	 * so this reference alone does not keep the bitmap alive, while the panel's BitmapDrawable
	 * does.
	 */
	private static WeakReference<Bitmap> backgroundRef;
	private SharedPreferences preferences = null;

	private ScrollView scroll = null;

	/**
	 * Starts true; onResume clears it and onPause sets it, and the polling runnable stops
	 * rescheduling itself once it is true.
	 */
	private boolean isInterrupted = true;
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	private Handler handler = new Handler();
	/**
	 * Keyboard heuristic: the soft keyboard is assumed open when the display is taller than 1.3
	 * times the scroll view. The form scrolls only when that guess changes, so the user's own
	 * scrolling is not reset on every tick.
	 */
	private Runnable runnable = new Runnable()
	{
		public void run()
		{
			if (!isInterrupted)
			{
				ScrollView scroll = (ScrollView)LoginActivity.this.findViewById(R.id.scroll);
				final DeviceHelper DH = new DeviceHelper(LoginActivity.this);
				if (DH != null) 
				{
					final Display display = DH.mainScreenResolution();
					if (display != null) 
					{
						// Если оринетация изменилась - занчит состояние клавы уже не определено.
						if (lastOrientation != display.getOrientation()) {
							Log.w(TAG, "Orientation changed");
							lastKeyboardState = -1;							
						}
						lastOrientation = display.getOrientation();
						// Only orientation 0 is checked; in any other orientation nothing scrolls,
						// but polling continues.
						if (scroll != null && display.getOrientation() == 0) 
						{	
							// For example, with an 800-pixel display and a 600-pixel scroll view
							// the limit is 780, so the keyboard counts as shown; with a 650-pixel
							// scroll view the limit is 845, so it counts as hidden.
							if (display.getHeight() > scroll.getHeight() * 1.3) 
							{ // Если экран в 1,3 раза больше окна контента, то возможно появилась клавиатура.						
								if (lastKeyboardState != 1) {
									Log.w(TAG, "Keyboard changed");
									if (passwordEditText != null) 
									{
										Log.w("KEYB", "scroll to " + (passwordEditText.getTop()));
										scroll.scrollTo(0, logoImage.getBottom()); // Прокрутка вверх, чтобы поле Password было видно.
									} else 
									{
										scroll.scrollTo(0, 50);
										Log.w("KEYB", "scroll to 50");
									}
								}
								lastKeyboardState = 1;
							} else 
							{									
								if (lastKeyboardState != 0) {
									Log.w(TAG, "Keyboard changed");
									scroll.scrollTo(0, 0); // Сктолл наверх.
									Log.w("KEYB", "scroll to 0");
								}
								lastKeyboardState = 0;
							}
						}
					}
				}
			 	// Reschedules itself while the activity is resumed; after onPause the next run
			 	// does nothing and stops the loop.
			 	handler.postDelayed(runnable, 200);
			}
		}
	};

	// endregion

	// region EVENTS

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.i(TAG, "Service connection established");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.i(TAG, "Service connection closed");
		}
	};

	// region Activity lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w(TAG, String.format("onCreate %s", this.toString()));
		// Forces the first poll to treat both orientation and keyboard state as new.
		lastOrientation = -1;
		lastKeyboardState = -1;

		// A window feature has to be requested before any content view is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Prepare device screen data
		DeviceInfoHelper.reviewScreenProperties(this);

		// getInstance() without a context can return null; the model is then built from the
		// application context rather than the activity.
		model = AOSModel.getInstance();
		if (model == null)
		{
			model = AOSModel.getInstance(this.getApplicationContext());
		}

		// Pauses the UI thread for 500 ms before the controllers are initialised; an interrupt
		// only prints the stack trace.
		try
		{
			// Sleep for a while, then init controls
			Thread.sleep(500);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Runs before the UI helper and the login controller are read below.
		model.initControlers();
		
		//Define screen type
		isTabletUI = model.getUIHelper().isTablet(this);
		if (isTabletUI)
		{
			Log.i(TAG, "Use Tablet LOGIN layout");
			setContentView(R.layout.login_tablet);	
		}
		else
		{
			Log.i(TAG, "Use default LOGIN layout");
			setContentView(R.layout.login);	
		}
		

		// The order matters: findViews fills the fields that the listeners use, and
		// setBackgroundPictures assigns stretchedPanel for the tablet size limits.
		findViews();
		setButtonListeners();
		setEditListeners();
		setBackgroundPictures();
		setLoginFrameSizeLimitationForTablet();

		preferences = model.getAppPreffs();

		// set first run
		if (preferences.contains("FirstRun"))
		{
			model.setFirstRun(preferences.getBoolean("FirstRun", false));

			// clear first run
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("FirstRun", false);
			editor.commit();
		}
		else
		{
			model.setFirstRun(false);
		}

		// When the app is terminating, the screen goes straight home through onBackPressed.
		if (model.isAppTermination())
		{
			onBackPressed();
		}

		model.getLoginController().setLoginActivity(this);
	}
	
	/*
	 * Setup bounds of login frame
	 * 
	 * */
	private void setLoginFrameSizeLimitationForTablet()
	{
		// Phone layouts leave the panel's child size unlimited.
		if (isTabletUI)
		{
			TabletUIHelper.Size maxSize = model.getUIHelper().getMaximumLoginFrameSize(this);;
			stretchedPanel.setMaxChildHeight(maxSize.height);
			stretchedPanel.setMaxChildWidth(maxSize.width);
		}
	}

	/**
	 * Recycles the bitmap that the static reference still points to, if it is still reachable and
	 * not yet recycled, and clears the reference. Any exception is printed and ignored.
	 */
	private void clearBackgroundBitmap()
	{
		Log.i(TAG, "clearBackgroundBitmap");
		Bitmap background = null;
		try
		{
			if (backgroundRef != null)
			{
				background = backgroundRef.get();
			}

			if (background != null)
			{
				if (!background.isRecycled())
				{
					Log.i(TAG, "background.recycle() " + background);
					background.recycle();
					backgroundRef.clear();
				}
				else
				{
					Log.i(TAG, "already recycled");
				}
			}
			else
			{
				Log.i(TAG, "no bitmap");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the splash background at scale 1.0, sizes the panel to the usable screen height, and
	 * sets the bitmap as the panel's background.
	 */
	private void setBackgroundPictures()
	{
		Log.i(TAG, "setBackgroundPictures()");

		// Releases the bitmap still held by the static reference before a new one is decoded.
		clearBackgroundBitmap();

		Bitmap background = BitmapHelper.scaledBitmap(getApplicationContext(), R.drawable.splash_background, 1.0);
		Log.i(TAG, "setBackgroundPictures() background = " + background);
		backgroundRef = new WeakReference<Bitmap>(background);

		stretchedPanel = (StretchPanel) findViewById(R.id.stretchedPanel);
		int screenHeight = 0;

		// A status bar height above 0 was measured earlier and is subtracted: an 800-pixel screen
		// with a 38-pixel bar gives 762. Otherwise the full height is used until the visible frame
		// can be measured 200 ms later.
		if (DeviceInfoHelper.getStatusbarHeight() > 0)
		{
			screenHeight = DeviceInfoHelper.getScreenHeight() - DeviceInfoHelper.getStatusbarHeight();
			stretchedPanel.setRealHeight(screenHeight);
		}
		else
		{
			screenHeight = DeviceInfoHelper.getScreenHeight();
			stretchedPanel.setRealHeight(screenHeight);
			// Status bar height is unknown yet: measure the visible frame once the window is laid out.
			stretchedPanel.postDelayed(new Runnable()
			{

				public void run()
				{
					Log.i(TAG, "setBackgroundDrawable Runnable stretchPanel");
					int visibleHeight = 0;
					int statusbarHeight = 0;

					Rect rect = new Rect();
					Window window = LoginActivity.this.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rect);
					// The difference of the visible frame height from the screen height is stored
					// as the status bar height for later instances.
					visibleHeight = rect.bottom - rect.top;
					// For example, a visible frame from top 38 to bottom 800 gives a visible
					// height of 762 and a status bar height of 38 on an 800-pixel screen.
					statusbarHeight = DeviceInfoHelper.getScreenHeight() - visibleHeight;
					DeviceInfoHelper.setStatusbarHeight(statusbarHeight);

					Log.i(TAG, "Client Height= " + visibleHeight);
					stretchedPanel.setRealHeight(visibleHeight);
				}
			}, 200L);
		}
		Log.i(TAG, "setBackgroundDrawable");
		// A bitmap that is already recycled cannot be drawn, so the static reference is cleared
		// and the image is decoded again.
		if (background.isRecycled())
		{
			Log.i(TAG, "background recycled - clear and load");
			clearBackgroundBitmap();
			background = BitmapHelper.scaledBitmap(getApplicationContext(), R.drawable.splash_background, 1.0);
			Log.i(TAG, "setBackgroundPictures() background = " + background);
			backgroundRef = new WeakReference<Bitmap>(background);
		}

		BitmapDrawable bitmapDrawable = new BitmapDrawable(background);
		Log.i(TAG, "setBackgroundDrawable(bitmapDrawable(" + bitmapDrawable + ") with " + background + ")");
		stretchedPanel.setBackgroundDrawable(bitmapDrawable);
	}

	private void clearBackgroundPictures()
	{
		Log.i(TAG, "clearBackgroundPictures()");

		// The shared bitmap is recycled only while it is this instance's own: a newer login screen
		// may already show the one the static reference now holds.
		Drawable shown = findViewById(R.id.stretchedPanel).getBackground();
		if (backgroundRef != null && shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == backgroundRef.get())
		{
			clearBackgroundBitmap();
		}

		// The panel is looked up again and its background dropped, so the view no longer points at
		// the bitmap.
		stretchedPanel = (StretchPanel) findViewById(R.id.stretchedPanel);
		stretchedPanel.setBackgroundDrawable(null);
	}

	private void hideSoftKeyboard()
	{
		// Hides the keyboard through the window tokens of both fields.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(loginEditText.getWindowToken(), 0);
		im.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Marks this screen as the model's current activity.
		model.setCurrentActivity(this);
		lastOrientation = -1;
		lastKeyboardState = -1;

		Log.w(TAG, String.format("onResume %s", this.toString()));

		isInterrupted = false;
		// Starts the keyboard-polling loop after 100 ms.
		handler.postDelayed(runnable, 100);
		if (model.isAppTermination())
		{
			onBackPressed();
		}

		// The keyboard is forced visible only when one of the fields has focus and no login is in
		// progress; otherwise it is hidden.
		if (loginEditText.isFocused() || passwordEditText.isFocused())
		{
			if (model.getLoginController().getState() != LoginController.LoginStates.LOGIN_STARTED)
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				Log.w(TAG, "Forse keyb");
			}
			else
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				Log.w(TAG, "UnForse keyb");
			}
		}
		else
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			Log.w(TAG, "UnForse keyb");
		}

		// Renders the controller's current state again so the screen matches it after returning.
		if (!model.isAppTermination())
		{
			OnStateChanged();
		}

		if (!model.isSDCardMounted())
		{
			Log.e(TAG, "sdcard (login) SDCARD not found");
			// Resets SDcardAlertDialog.isShown before showing the dialog returned by
			// onSDCardUnmounted.
			SDcardAlertDialog.isShown = false;
			model.onSDCardUnmounted().show();

		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.w(TAG, String.format("onStart %s", this.toString()));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Log.i("FM", "onCreateDialog");
		Dialog dialog = null;

		// Only PROGRESS_DIALOG builds a dialog; any other id returns null.
		switch (id)
		{
			case PROGRESS_DIALOG:
				dialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.loading));
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.w(TAG, String.format("onRestart %s", this.toString()));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.w(TAG, String.format("onStop %s", this.toString()));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases the background bitmap only if this instance still shows it; see
		// clearBackgroundPictures.
		clearBackgroundPictures();

		Log.w(TAG, String.format("onDestroy %s", this.toString()));
	}

	@Override
	public void onBackPressed()
	{
		// dismissDialog throws when no dialog with this id was ever created, so the exception is
		// caught and printed.
		try
		{
			dismissDialog(PROGRESS_DIALOG);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Does not call super and does not finish this activity: it marks the user as not logged
		// in, sets the model state to START and brings the home screen forward.
		Log.w(TAG, "Logined false in Login back");
		model.setLoggined(false);
		model.setState(AOSModel.START);
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.w(TAG, String.format("onPause %s", this.toString()));

		// The polling runnable sees this flag on its next run and stops rescheduling itself.
		isInterrupted = true;
	}

	// endregion

	// region MainView events

	public void OnStateChanged()
	{
		// Any state not matched below leaves the UI as it is.
		LoginController.LoginStates state = model.getLoginController().getState();
		if (state == LoginController.LoginStates.WAIT_INPUT)
		{
			setUIwaitInput();
		}
		else if (state == LoginController.LoginStates.LOGIN_STARTED)
		{
			setUIactionStarted();
		}
		else if (state == LoginController.LoginStates.LOGIN_FINISHED)
		{
			setUIactionFinished();
		}
		else if (state == LoginController.LoginStates.LOGIN_FAILED)
		{
			setUIactionFailed();
		}
	}

	private void setUIwaitInput()
	{
		try
		{
			dismissDialog(PROGRESS_DIALOG);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Restores the last login from preferences; a stored empty login also clears the password.
		// The inputs are re-enabled only when the "Login" key exists.
		if (preferences.contains("Login"))
		{
			lastLogin = preferences.getString("Login", "");

			if (lastLogin.equals(""))
			{
				passwordEditText.setText("");
			}
			loginEditText.setText(lastLogin);

			loginButton.setEnabled(true);
			loginEditText.setEnabled(true);
			passwordEditText.setEnabled(true);
		}
		else
		{
			lastLogin = "";
		}

		// Automatic sign-in needs both keys and a true flag; it fills the stored password and runs
		// the login button handler directly, so it takes the same validation path as a tap.
		if (preferences.contains("SineInAutomaticaly") && preferences.contains("Password") && preferences.getBoolean("SineInAutomaticaly", false))
		{
			passwordEditText.setText(preferences.getString("Password", ""));

			LoginButtonOnClickListener clickLogin = new LoginButtonOnClickListener();
			clickLogin.onClick(loginButton);
		}
	}

	private void setUIactionStarted()
	{
		try
		{
			// Shows the progress dialog and locks the inputs while the login runs.
			showDialog(PROGRESS_DIALOG);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		loginButton.setEnabled(false);
		loginEditText.setEnabled(false);
		passwordEditText.setEnabled(false);
	}

	private void setUIactionFinished()
	{
		try
		{
			// On success the dialog closes, but the inputs stay disabled.
			dismissDialog(PROGRESS_DIALOG);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		loginButton.setEnabled(false);
		loginEditText.setEnabled(false);
		passwordEditText.setEnabled(false);
	}

	private void setUIactionFailed()
	{
		try
		{
			// On failure the inputs are enabled again so the user can retry.
			dismissDialog(PROGRESS_DIALOG);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		loginButton.setEnabled(true);
		loginEditText.setEnabled(true);
		passwordEditText.setEnabled(true);
	}

	// endregion

	private void findViews()
	{
		// Must run after setContentView; the ids are resolved in whichever layout onCreate chose.
		loginLayout = (LinearLayout) findViewById(R.id.loginLayout);

		loginButton = (Button) findViewById(R.id.loginButton);
		createAccountButton = (Button) findViewById(R.id.createAccountButton);

		loginEditText = (EditText) findViewById(R.id.loginEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		scroll = (ScrollView) findViewById(R.id.scroll);
		logoImage = (ImageView) findViewById(R.id.splash_logo);
	}

	class EditOnClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{

		}
	}

	class LoginLayoutOnClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{

		}
	}

	class LoginButtonOnClickListener implements View.OnClickListener
	{
		public LoginButtonOnClickListener()
		{

		}

		/**
		 * The e-mail check runs first and leaves the fields enabled. Past it, the fields are
		 * disabled; if a login is already started they simply stay disabled. An empty login or
		 * password shows a message and re-enables them. Otherwise Login is called and the fields
		 * stay disabled until a state handler such as setUIactionFailed enables them again.
		 */
		public void onClick(View v)
		{
			login = loginEditText.getText().toString();
			if (!AppHelper.isValidEmail(login))
			{
				AppHelper.showMessage(LoginActivity.this, R.string.email_not_valid);
			}
			else
			{
				loginButton.setEnabled(false);
				loginEditText.setEnabled(false);
				passwordEditText.setEnabled(false);

				if (model.getLoginController().getState() != LoginController.LoginStates.LOGIN_STARTED)
				{
					loginButton.setEnabled(false);

					password = passwordEditText.getText().toString();

					if (login.equals(""))
					{
						AppHelper.showMessage(LoginActivity.this, R.string.input_login);
						loginButton.setEnabled(true);
						loginEditText.setEnabled(true);
						passwordEditText.setEnabled(true);
					}
					else if (password.equals(""))
					{
						AppHelper.showMessage(LoginActivity.this, R.string.input_password);
						loginButton.setEnabled(true);
						loginEditText.setEnabled(true);
						passwordEditText.setEnabled(true);
					}
					else
					{
						model.getLoginController().Login(login, password);
						hideSoftKeyboard();
					}
				}
			}
		}
	}

	class CreateAccountButtonOnClickListener implements View.OnClickListener
	{
		/**
		 * Opens the localized sign-up address in a new task, for example a browser. The keyboard
		 * state is reset so that polling re-evaluates when the user comes back. A failure to
		 * start, such as no app able to handle the link, is printed.
		 */
		public void onClick(View v)
		{
			try
			{
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				String localizedURL = getString(R.string.create_account_url);
				myIntent.setData(Uri.parse(localizedURL));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);

				lastOrientation = -1;
				lastKeyboardState = -1;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setButtonListeners()
	{
		loginButton.setOnClickListener(new LoginButtonOnClickListener());

		loginLayout.setOnClickListener(new LoginLayoutOnClickListener());

		createAccountButton.setOnClickListener(new CreateAccountButtonOnClickListener());
	}

	private void setEditListeners()
	{
		// Done in the password field submits the form through the same handler as the login
		// button.
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{

				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// The Done action submits the form from the password field; returning false
					// still lets the default editor handling run.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						LoginButtonOnClickListener clickLogin = new LoginButtonOnClickListener();
						clickLogin.onClick(loginButton);
					}
					return false;
				}
			});
	}

}
