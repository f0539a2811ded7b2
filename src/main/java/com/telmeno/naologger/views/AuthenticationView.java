/*
 * Runs the login screen: it asks for runtime permissions in a chain of result launchers, restores
 * saved credentials from PrefsStore, checks the form, and hands the credentials to a
 * LoginPresenter built with this activity. A sign-in first checks permissions, then validates the
 * form, and then either reuses a stored cookie file for offline work or asks the presenter to
 * check MFA online. The presenter is given this activity, which exposes public methods for errors,
 * progress and opening site selection. Options-menu dialogs edit the server and distribution URLs
 * held by ApiUrls and PrefsStore, and eight taps on the version or ID labels offer a
 * beacon-emulation switch.
 */
package com.telmeno.naologger.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.d.presenter.LoginPresenter;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;
import com.telmeno.storage.UiHelper;
import com.telmeno.helpers.AndroidDeviceInfo;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class AuthenticationView extends AppCompatActivity {

	/**
	 * Log tag; it is the runtime simple class name, so any subclass logs under its own name.
	 */
	public final String tag = getClass().getSimpleName();
	
	/**
	 * Created in onCreate before the permission chain starts, which matters because the default
	 * permission callback calls hasPermission on it.
	 */
	private LoginPresenter authClient = null;

	/**
	 * Values from the last restore in loadSavedCredentials or from the fields when attemptLogin
	 * ran; attemptLogin overwrites all three before it uses them.
	 */
	private String email;
	private String password;
	private String username;

	/**
	 * Progress panel and login form are cross-faded by showProgress, one shown while the other is
	 * hidden.
	 */
	private View loginStatusView;
	private TextView loginStatusMessage;
	private View loginForm;
	private Button signInButton;

	private ClearableEditText usernameField;
	private ClearableEditText emailField;
	private ClearableEditText passwordField;
	private CheckBox storeCredentialsCheckBox;
	private TextView noAccountText;


	/**
	 * One counter shared by the software version, app version and logger ID labels, so taps on any
	 * mix of the three add up.
	 */
	private int tapCount = 0;
	private View.OnClickListener tapListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tapCount = tapCount + 1;
			// Prompts on exactly the eighth tap and then resets, so taps 9 to 15 build toward the
			// next prompt at 16.
			if (tapCount == 8) {
				promptBeaconEmulation();
				tapCount = 0;
			}
		}
	};



	/**
	 * First step of the permission chain started by requestLocationPermissions; coarse and fine
	 * location are requested together.
	 */
	private final ActivityResultLauncher<String[]> locationPermissionRequester =
			registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<java.util.Map<String, Boolean>>() {

				@Override
				public void onActivityResult(java.util.Map<String, Boolean> isGranted) {
					Log.d(tag, "locationPermissionRequester >> " + Arrays.toString(isGranted.keySet().toArray())
							+ " / " + Arrays.toString(isGranted.values().toArray(new Boolean[]{}))
					);
					// A missing key counts as denied; only fine location decides whether the chain
					// goes on to the camera request.
					Boolean fineLocGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);

					if (fineLocGranted != null && fineLocGranted) {
						// The next step is handled by defaultPermissionRequester, which tells this
						// request apart by the presence of the CAMERA key.
						defaultPermissionRequester.launch(new String[] { Manifest.permission.CAMERA });
					}
				}
			});
	/**
	 * Launched from the default callback only on Android 12 (S) or later, where the three
	 * Bluetooth runtime permissions exist.
	 */
	private final ActivityResultLauncher<String[]> bluetoothPermissionRequester =
			registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<java.util.Map<String, Boolean>>() {

				@Override
				public void onActivityResult(java.util.Map<String, Boolean> isGranted) {
					Log.d(tag, "bluetoothPermissionRequester >> " + Arrays.toString(isGranted.keySet().toArray())
							+ " / " + Arrays.toString(isGranted.values().toArray(new Boolean[]{}))
					);
					Boolean permissionGranted1 = isGranted.getOrDefault(Manifest.permission.BLUETOOTH_SCAN, false);
					Boolean permissionGranted2 = isGranted.getOrDefault(Manifest.permission.BLUETOOTH_CONNECT, false);
					Boolean permissionGranted3 = isGranted.getOrDefault(Manifest.permission.BLUETOOTH_ADVERTISE, false);

					// Any one of the three denied or absent is enough to call
					// setLoginEnabled(false); nothing here asks again.
					if (permissionGranted1 == null || !permissionGranted1 ||
							permissionGranted2 == null || !permissionGranted2 ||
							permissionGranted3 == null || !permissionGranted3) {
						setLoginEnabled(false);
					}
				}
			});

	/**
	 * One launcher serves several requests, so the callback works out which request finished from
	 * the keys in the result map. On API 28 the steps are CAMERA, then WRITE_EXTERNAL_STORAGE,
	 * then READ_PHONE_STATE, with the chain ending when a result holds neither CAMERA nor
	 * WRITE_EXTERNAL_STORAGE.
	 */
	private final ActivityResultLauncher<String[]> defaultPermissionRequester =
			registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<java.util.Map<String, Boolean>>() {

				@Override
				public void onActivityResult(java.util.Map<String, Boolean> isGranted) {
					Log.d(tag, "defaultPermissionRequester >> " + Arrays.toString(isGranted.keySet().toArray())
							+ " / " + Arrays.toString(isGranted.values().toArray(new Boolean[]{}))
					);
					// Defaults to false, so in the camera and storage steps below API 29 it stays
					// false and the logger ID is only filled after the phone-state step is
					// granted.
					Boolean readPhoneState = isGranted.getOrDefault(Manifest.permission.READ_PHONE_STATE, false);
					// pretend is true if at least API 29 (since not required)
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
						readPhoneState = true;
					}
					// These two default to null, not false, so that absence of the key, not a
					// denial, is what selects the branch below.
					Boolean writeExtStorage = isGranted.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE,
							null);
					Boolean cameraPermission = isGranted.getOrDefault(Manifest.permission.CAMERA,
							null);
					// CAMERA present means this is the camera step, whether it was granted or not.
					if (cameraPermission != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								bluetoothPermissionRequester.launch(new String[] {
										Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
										Manifest.permission.BLUETOOTH_ADVERTISE
								});
							}

							// The all-files dialog is shown only when the presenter reports
							// MANAGE_EXTERNAL_STORAGE for this context and the app is not yet the
							// storage manager; it sends the user to the system page for this
							// package.
							if (authClient.hasPermission(getApplicationContext(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
								// We did not yet provide external storage access. Check and fix
								if (!Environment.isExternalStorageManager()) {
									// not granted -> request
									new AlertDialog.Builder(AuthenticationView.this)
											.setCancelable(true)
											.setMessage("In order to use this version of NAOLogger you need to allow access to files in your storage.")
											.setPositiveButton(getResources().getString(android.R.string.ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															Intent intent = new Intent();
															intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
															Uri uri = Uri.fromParts("package", AuthenticationView.this.getPackageName(), null);
															intent.setData(uri);
															startActivity(intent);
														}
													})
											.show();
								}
							}

						} else {
							// Below Android 11 (R) storage is asked for as a runtime permission
							// instead, and the reply comes back into this same callback.
							defaultPermissionRequester.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
						}
					} else {
						if (writeExtStorage != null) {
							// The storage step finished, granted or not, so phone state is
							// requested next; that reply has neither key and ends the chain.
							defaultPermissionRequester.launch(new String[]{Manifest.permission.READ_PHONE_STATE});
						}
					}
					// From API 29 readPhoneState was forced true above, so every reply of this
					// launcher fills the logger ID label there.
					if (readPhoneState != null && readPhoneState) {
						// set deviceId
						DeviceInfo deviceInfo = AndroidDeviceInfo.get(getApplicationContext());
						TextView iiUserText = (TextView) findViewById(R.id.logger_id);
						iiUserText.setText("Logger ID: " + deviceInfo.getDeviceName() + deviceInfo.getDeviceIMEI());
					}
				}
			});

	/**
	 * Entry point of the permission chain, called once from onCreate.
	 */
	private void requestLocationPermissions() {
		Log.d(tag, "checkStartServices");
		locationPermissionRequester.launch(new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
		});
	}

	/**
	 * Fills the form from PrefsStore; each field is only written when its stored value is
	 * non-null, so a missing entry leaves what the intent put there.
	 */
	private void loadSavedCredentials() {
		final String user_login = PrefsStore.getInstance().getString("[logger]user_login");
		final String user_password = PrefsStore.getInstance().getString("[logger]user_password");
		final String user_name = PrefsStore.getInstance().getString("[logger]user_name");

		boolean user_credential = PrefsStore.getInstance().getBoolean("[logger]user_credential");

		// Set before any text is restored; this fires the checkbox listener, which writes the same
		// value back to PrefsStore.
		storeCredentialsCheckBox.setChecked(user_credential);
		if (user_name != null){
			username = user_name;
			usernameField.setText(user_name);
		}

		if (user_login != null){
			email = user_login;
			emailField.setText(user_login);
		}

		if (user_password != null){
			password = user_password;
			passwordField.setText(user_password);
		}
	}

	/**
	 * Attempts to sign in with the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */

	private void attemptLogin() {
		// reset the connection config singleton

		ConnectionConfigHolder.getInstance().setConfig(null);

		// Reset errors.
		emailField.setError(null);
		// Clears old errors first so only problems from this attempt stay on the fields.
		passwordField.setError(null);

		// Store values at the time of the login attempt.
		email = emailField.getText().toString();
		// Username is read for every attempt, but it is only checked when the email holds
		// "delegate-".
		username = usernameField.getText().toString();
		password = passwordField.getText().toString();

		// Each failing check sets focusView, so the last failing check decides focus: an empty
		// password and an empty email end with the email field focused.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		} else if (password.length() < 4) {
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
			cancel = true;
		} else if (!email.contains("@") && !email.contains("delegate-")) {
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		// Delegate logins need a username too; an empty one cancels the attempt and takes focus.
		if (email.contains("delegate-")){
			if (TextUtils.isEmpty(username)) {
                String errorRequired = getString(R.string.error_field_required);
                usernameField.setError(errorRequired);
                focusView = usernameField;
                cancel = true;
            }
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
            // Ends a cancelled attempt and offers the form again.
            setLoginEnabled(true);
		} else {
			// Credentials go to the presenter before either branch below, since both the offline
			// token path and the MFA path rely on it.
			authClient.setCredentials(email, password, username);

			// check if cookie file exists
			final String cookiePath = StorageDirs.cookieFile(email);

			// The cookie file's path is derived from the email, so each account has its own saved
			// token.
			final File cookieFile = new File(cookiePath);
			if (cookieFile.exists()) {
				// ask if want to work offline
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						// Positive means offline, using the saved token; negative means a fresh
						// online sign-in.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								try {
									String accessToken = FileUtils.readFile(cookiePath);
									// Expects handleAuthResponse to leave a config in
									// ConnectionConfigHolder, since attemptLogin cleared it at the
									// start and the next line reads it.
									authClient.handleAuthResponse(accessToken);
									ConnectionConfigHolder.getInstance().getConfig().setOfflineMode(true);
								} catch (IOException e) {
									AndroidLog.logWarning(
											getClass().getName(),
											"can not read cookies file");

									// An unreadable cookie file falls back to the online path and
									// shows the signing-in message first.
									loginStatusMessage.setText(R.string.login_progress_signing_in);
									signInWithSecretKey();
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								signInWithSecretKey();
								break;
							default:
								// Any other button returns without calling dialog.cancel().
								return;
						}
						dialog.cancel();
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage("Work offline?")
						.setPositiveButton("OFFLINE", onClick)
						.setNegativeButton("ONLINE", onClick)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Dismissing the choice by back or outside touch re-enables login so
							// another attempt can start.
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								setLoginEnabled(true);
							}
						});

				// Shown through showDialog so it is skipped when the activity is finishing.
				showDialog(builder.create());

			} else {
				loginStatusMessage.setText(R.string.login_progress_signing_in);
				signInWithSecretKey();
			}
		}
	}

	private void signInWithSecretKey() {
		// The secret key comes from app resources, not the form; the presenter takes over from
		// here.
		authClient.checkMfa(getApplicationContext().getString(R.string.logger_secret_key));
	}

	/**
	 * Posts to the UI thread so callers on background threads can use it, and skips the dialog
	 * once the activity is finishing, when showing it could fail.
	 */
	public void showDialog(final AlertDialog dialog) {
		if(!isFinishing()){
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		}
	}


	/**
	 * Returns false until onCreate has bound the checkbox, after that its checked state.
	 */
	public boolean isCredentialsStored(){
		boolean ret = false;
		if(storeCredentialsCheckBox!=null){
			ret = storeCredentialsCheckBox.isChecked();
		}
		return ret;
	}

	/**
	 * Reorder-to-front reuses an existing SiteSelectionView; the request code 1 makes its result
	 * come back to onActivityResult here.
	 */
	public void openSiteSelection() {
		Intent intentSiteSelection = new Intent(AuthenticationView.this, SiteSelectionView.class);
		intentSiteSelection.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityIfNeeded(intentSiteSelection, 1);

	}

	public void showLoginError(String code){
		// JsonHelper turns the code into a message; a null result falls back to the generic login
		// error string.
		String message = JsonHelper.parseMessage(code);

		if(message==null){
			message = getString(R.string.login_activity_error_login);
		}

		UiHelper.showAlert(AuthenticationView.this, message);

	}

	public void showNetworkError(){
		UiHelper.showAlert(AuthenticationView.this, getString(R.string.login_activity_error_network));
	}

	public void showParsingError(){
		UiHelper.showAlert(AuthenticationView.this, getString(R.string.login_activity_error_parsing));
	}

	public void setLoginEnabled(boolean enabled){
		// no-op
	}

	/**
	 * Logs at error level, finishes the activity and then kills this process, so nothing after
	 * this call runs.
	 */
	public void quitApp(){
		AndroidLog.logError(getClass().getName(), "quit ...");
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/**
	 * The answer is stored as the "[logger]developer_mode" flag: Yes stores true, No stores false;
	 * the dialog cannot be cancelled, so one of the two is always written.
	 */
	public void promptBeaconEmulation(){
		// ask
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AuthenticationView.this)
				.setMessage("Do you want to enable beacon emulation?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog, int id) {
								PrefsStore.getInstance().putBoolean("[logger]developer_mode", true);
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog, int id) {
								PrefsStore.getInstance().putBoolean("[logger]developer_mode", false);
							}
						});
		AlertDialog alert = builder.create();
		showDialog(alert);
	}

	/**
	 * Shows the progress UI and hides the login form, or the reverse.
	 */

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Both views are made visible before fading so the fade shows; the end listener then
			// sets the final GONE or VISIBLE state.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			loginStatusView.setVisibility(View.VISIBLE);
			loginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f)
					.setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			loginForm.setVisibility(View.VISIBLE);
			loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f)
					.setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			// Only the visibility flags are set in this branch; no fade is run.
			loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		// force hiding keyboard
		UiHelper.hideKeyboard(getApplicationContext(), this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Credentials are reloaded after any activity result, for example on return from site
		// selection, so the form matches what is now in PrefsStore.
		super.onActivityResult(requestCode, resultCode, data);

		loadSavedCredentials();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a crash in the last run, the SDK log is attached to the crash report.
		if(FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
			FirebaseCrashlytics.getInstance().log(NAOServicesConfig.getNAOLog(getApplicationContext()));
		}
		// set view
		setContentView(R.layout.authentication_activity);
		
		// Must come before the checkbox listener and loadSavedCredentials, which both use
		// PrefsStore.
		PrefsStore.getInstance().init(this);
		// Set up here and again on every sign-in click.
		HttpHelperHolder.init(getApplicationContext());
		// set authentication client for further callbacks
		authClient = new LoginPresenter(this);

		// Set up the login form.
		storeCredentialsCheckBox = (CheckBox) findViewById(R.id.store_credentials);

		// Each toggle is stored at once, so the choice survives even if no login follows.
		storeCredentialsCheckBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PrefsStore.getInstance().putBoolean("[logger]user_credential", isChecked);
			}
		});

		noAccountText = (TextView) findViewById(R.id.login_no_account);
		// Rendered as HTML with link movement so links in the string can be tapped.
		noAccountText.setText(Html.fromHtml(getString(R.string.login_activity_no_account)));
		noAccountText.setMovementMethod(LinkMovementMethod.getInstance());

		// Set up the forms.
		username = this.getIntent().getStringExtra("");
		usernameField = (ClearableEditText) findViewById(R.id.username);
		usernameField.setText(username);

		email = this.getIntent().getStringExtra("");
		emailField = (ClearableEditText) findViewById(R.id.email);
		emailField.setText(email);

		// One dropdown entry lets the user start a delegate login from the email field.
		final String[] languages = new String[]{
			"delegate-"
		};
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.textview_in_adapter, languages);
		emailField.setAdapter(adapter);

		passwordField = (ClearableEditText) findViewById(R.id.password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Enter key (IME_NULL) always submits; Done submits only when the
				// store-credentials box is checked.
				if (id == 666 || id == EditorInfo.IME_NULL ||
						(id == EditorInfo.IME_ACTION_DONE && storeCredentialsCheckBox.isChecked())) {
					// Goes through the permission check, the same path as the sign-in button.
					checkPermissionsBeforeLogin();

					return true;
				}
				return false;
			}
		});

		loginForm = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);
		loginStatusMessage = (TextView) findViewById(R.id.login_status_message);

		signInButton = (Button) findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HttpHelperHolder.init(getApplicationContext());
				// The button calls setLoginEnabled(false) first, and the permission check follows.
				setLoginEnabled(false);
				checkPermissionsBeforeLogin();
			}
		});

		// load form data
		loadSavedCredentials();

		// Starts the chain in the three permission launchers; their replies come back after
		// onCreate returns.
		requestLocationPermissions();

		// Without mounted external storage an alert is shown and setLoginEnabled(false) is called.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			UiHelper.showAlert(this, getString(R.string.allviewstoast_no_sdcard));
			setLoginEnabled(false);
		}

		// Setup login screen for portrait mode
		// Force Portrait mode 
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		// Run before any sign-in can build the cookie path through StorageDirs.
		StorageDirs.initialize(getApplicationContext());
		TextView softwareVersion = (TextView) findViewById(R.id.software_version);

		softwareVersion.setText("SDK: " + NAOServicesConfig.getSoftwareVersion());

		TextView revisionLogger = (TextView) findViewById(R.id.revision_logger);
		revisionLogger.setText("App Version: V3.0.1-R6c735769");

		// All three labels share tapListener, so taps on any of them count toward the same eight.
		softwareVersion.setOnClickListener(this.tapListener);
		revisionLogger.setOnClickListener(this.tapListener);
		TextView iiUserText = (TextView) findViewById(R.id.logger_id);
		iiUserText.setOnClickListener(this.tapListener);

		// Defaults from resources are used only when the config has no value, so a configured URL
		// is kept.
		if(!ApiUrls.configContains("CLOUD_ROOT_URL")) {
			ApiUrls.setCloudRootUrl(getString(R.string.cloud_root_url));
		}
		if(!ApiUrls.configContains("S3_MEAS_URL")) {
			ApiUrls.setS3MeasUrl(getString(R.string.s3_meas_url));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.authentication_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press quits the whole process; repeat events and other keys return false
		// without default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			quitApp();
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The server dialog edits the cloud root URL list; other items fall through.
		if (id == R.id.server_url) {
			final EditText input = new EditText(this);

			String urls = ApiUrls.getRootUrl();

			// A stored cloud URL is shown as is; else the current root URL is shown, with the
			// network-loc endpoint added after a comma when one exists, e.g. "rootA,locB".
			String urlNetworkLoc = PrefsStore.getInstance().getCloudUrl();

			if (ApiUrls.getNetworkLocEndpoint() != null) {
				// Also add the network-loc URL
				urls = urls + "," + ApiUrls.getNetworkLocEndpoint();
			}

			if (!urlNetworkLoc.isEmpty()){
				input.setText(urlNetworkLoc);
			} else {
				input.setText(urls);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Server URL(s)")
					.setMessage(getString(R.string.example_s3_meas_url))
					.setView(input)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable value = input.getText();
							String urls = value.toString();
							// Empty input resets both ApiUrls and PrefsStore to the resource
							// default; any other text is stored as typed.
							if (urls.isEmpty()) {
								// reset to default
								ApiUrls.setCloudRootUrl(getString(R.string.cloud_root_url));
								PrefsStore.getInstance().setCloudUrl(getString(R.string.cloud_root_url));
							}
							else {
								ApiUrls.setCloudRootUrl(urls);
								PrefsStore.getInstance().setCloudUrl(urls);
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});

			showDialog(builder.create());

			return true;
		} else if (id == R.id.distribution_url) {
			View dialogLayout = getLayoutInflater().inflate(R.layout.authentication_distribution_urls_input, null);

			final EditText inputEu = dialogLayout.findViewById(R.id.editTextEU);
			final EditText inputUs = dialogLayout.findViewById(R.id.editTextUS);
			inputEu.setText(ApiUrls.getDistEuRootUrl(getApplicationContext()));
			inputUs.setText(ApiUrls.getDistUsRootUrl(getApplicationContext()));

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Distribution URL(s)")
					.setMessage("Set distribution URLs for EU and US site")
					.setView(dialogLayout)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String urlEu = inputEu.getText().toString();
							// An empty EU field writes back the current value, so it stays
							// unchanged.
							if (urlEu.isEmpty()) {
								ApiUrls.setDistEuRootUrl(getApplicationContext(), ApiUrls.getDistEuRootUrl(getApplicationContext()));
							}
							else {
								ApiUrls.setDistEuRootUrl(getApplicationContext(), urlEu);
							}

							String urlUs = inputUs.getText().toString();
							if (urlUs.isEmpty()) {
								ApiUrls.setDistUsRootUrl(getApplicationContext(), ApiUrls.getDistUsRootUrl(getApplicationContext()));
							}
							else {
								ApiUrls.setDistUsRootUrl(getApplicationContext(), urlUs);
							}
							if (!urlUs.isEmpty()) {
								ApiUrls.setDistUsRootUrl(getApplicationContext(), urlUs);
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});

			showDialog(builder.create());
			return true;
		}
		return false;
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every time the login screen comes to the front the NAO service is released.
		NaoServiceController.releaseService();
	}


	/**
	 * Gate before attemptLogin: the list depends on the API level, e.g. on API 31 it is fine
	 * location plus the three Bluetooth permissions, with no phone-state or storage entry.
	 */
	public void checkPermissionsBeforeLogin() {
		Log.d(tag, "checkAttemptLogin");
		ArrayList<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			// API 28
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// write/read permissions if lower than for Android R
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(Manifest.permission.BLUETOOTH_SCAN);
			permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
		}

		boolean granted = true;
		Iterator<String> iter = permissions.iterator();
		while(iter.hasNext()) {
			String permission = iter.next();
			int code = ContextCompat.checkSelfPermission(this, permission);
			// 0 is PackageManager.PERMISSION_GRANTED; the loop does not stop early, so every
			// missing permission is logged.
			if (code != 0) {
				Log.d(tag, "checkAttemptLogin >> not granted: " + permission);
				granted = false;
			}
		}

		// We did not yet provide external storage access. Check and fix
		boolean extStorageGranted = true;
		// On Android 11 and later all-files access is checked separately, only when the presenter
		// reports it for this context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (authClient.hasPermission(getApplicationContext(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
				if (!Environment.isExternalStorageManager()) {
					// not granted -> request
					extStorageGranted = false;
				}
			}
		}

		// Any gap leads to a dialog that cannot be cancelled and opens this app's settings page;
		// login is not attempted until the next press.
		if (!extStorageGranted || !granted) {
			// not granted -> request
			new AlertDialog.Builder(AuthenticationView.this)
					.setCancelable(false)
					.setMessage("You need to allow permissions in order to use " + getString(R.string.app_name) + ".")
					.setPositiveButton(getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", AuthenticationView.this.getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
								}
							})
					.show();
		} else {
			attemptLogin();  // if granted: proceed
		}
	}
}
