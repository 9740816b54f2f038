/*
 * Decides at start whether to skip login, ask only for the password, or ask for full credentials,
 * based on stored preferences and on whether the screen was opened after an access error. On
 * submit it checks the fields. It then either compares the password with the stored one, or saves
 * the new pair and passes it to the running CoreService, starting the service if none exists.
 * Finally it hides the form and opens NoConnectionActivity.
 */
package com.tortenex.ehomeV2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.service.CoreService;

public class LoginActivity extends UIActivity
{
	/**
	 * Boolean intent extra. When true, the auth-failed label is shown, and the stored account is
	 * neither used automatically nor locked into the username field.
	 */
	public static final String EXTRA_IS_ACCESS_ERROR = "EXTRA_IS_ACCESS_ERROR";
	private LinearLayout mLayoutWait;
	private LinearLayout mLayoutInput;
	private EditText mEditUsername;
	private EditText mEditPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// These are set before super.onCreate, so they already hold when the base onCreate runs;
		// with both service flags false this screen does not itself start or bind the service on
		// creation.
		_startService = false;
		_bindService = false;
		_canExit = true;
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mLayoutWait = (LinearLayout)findViewById(R.id.layout_login_status);
		mLayoutInput = (LinearLayout)findViewById(R.id.layout_input);
		mEditUsername = (EditText)findViewById(R.id.edit_username);
		mEditPassword = (EditText)findViewById(R.id.edit_password);
		
		final PreferencesWrap prefs = new PreferencesWrap(this);
		final boolean isAlwaysShowLogin = prefs.getBoolean("key_cfg_system_always_need_login", false);
		final boolean isHasAccount = prefs.isHasAccount();
		final boolean isAccessError = getIntent().getBooleanExtra(EXTRA_IS_ACCESS_ERROR, false);
		
		if(isAccessError) {
			findViewById(R.id.uilbl_auth_failed).setVisibility(View.VISIBLE);
		}

		// Auto-login case: with a saved account, no access error and the always-login option off,
		// the form is skipped entirely. Returning here means the login button never gets its
		// listener.
		if(isAccessError==false && isAlwaysShowLogin==false && isHasAccount) {
			gotoMainActivity();
			return;
		}
		
		final String savedUsername = prefs.getString("key_cfg_system_account_username", "");
		final String curPassword = prefs.getString("key_cfg_system_account_password", "");
		mEditUsername.setText(savedUsername);

		// Re-login case: the username is fixed to the saved one and only the password is asked
		// for. Every other case, including any access error, lets the user edit the username.
		if(isAccessError==false && isAlwaysShowLogin && isHasAccount) {
			//last success login
			mEditUsername.setEnabled(false);
			mEditPassword.requestFocus();
		}
		else {
			//not success login before
			mEditUsername.setEnabled(true);
		}
		// The password field always starts empty, even when a stored password exists.
		mEditPassword.setText("");

		UIButton btnLogin = (UIButton)findViewById(R.id.btn_login);
		btnLogin.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = mEditUsername.getText().toString();
				final String password = mEditPassword.getText().toString();

				// Both fields are checked before returning, so each empty field gets its own error
				// at the same time.
				boolean hasError = false;
				mEditUsername.setError(null);
				mEditPassword.setError(null);
				if(TextUtils.isEmpty(username)) {
					mEditUsername.setError(getString(R.string.app_global_username_req));
					hasError = true;
				}
				if(TextUtils.isEmpty(password)) {
					mEditPassword.setError(getString(R.string.app_global_password_req));
					hasError = true;
				}
				if(hasError) {
					return;
				}
				
				// This is the same condition as the locked-username case, so the password is
				// checked locally against the stored one with an exact, case-sensitive comparison,
				// and nothing is saved.
				if(isAccessError==false && isAlwaysShowLogin && isHasAccount) {
					if(curPassword.compareTo(password) != 0) {
						mEditPassword.setError(getString(R.string.app_global_password_failed));
						return;
					}
					
					//Login Success.
					Intent intent = new Intent(LoginActivity.this, CoreService.class);
					startService(intent);
				}
				else {
					// New or corrected credentials are stored and committed first. A running
					// service is told about the change directly; otherwise the service is started.
					prefs.putString("key_cfg_system_account_username", username);
					prefs.putString("key_cfg_system_account_password", password);
					prefs.commit();
					
					CoreService core = CoreService.getInstance();
					if(core!=null) {
						core.onAccountChanged(username, password);
					}
					else {
						Intent intent = new Intent(LoginActivity.this, CoreService.class);
						startService(intent);
					}
				}
				gotoMainActivity();
				return;
			}
		});		
	}
	
	@Override
	public void onCoreServiceBind() {
		
	}

	private void gotoMainActivity() {
		// The keyboard is hidden and the input layout is swapped for the wait layout before the
		// next screen opens; this activity is not finished.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);

		mLayoutInput.setVisibility(View.GONE);
		mLayoutWait.setVisibility(View.VISIBLE);

		Intent intent = new Intent(this, NoConnectionActivity.class);
		startActivity(intent);
	}

}
