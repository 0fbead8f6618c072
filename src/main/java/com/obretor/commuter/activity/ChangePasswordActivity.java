/*
 * Hosts two flows in one layout: a confirmation card shown after a password-reset email, and a
 * form for changing the password. The "changePassword" extra selects between them. onCreate sets
 * the toolbar, then binds views in initViews before the listeners that use them are attached.
 * Submit checks the new password against a regex from AppUtils, hashes both passwords with sha256
 * and passes them to PasswordChanger. Recover sends the typed email to EmailChecker. onNewIntent
 * repeats the extras handling, so a relaunch can switch the flow and update the masked email.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import app.booking3.EmailChecker;
import app.booking3.PasswordChanger;

import network.NetworkChecker;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	private CardView forgetPasswordFlow;
	private LinearLayout changePasswordFlow, passwordLayout;
	private TextInputEditText emailField, passwordField, newPasswordField;
	private RelativeLayout showPasswordLayout, showNewPasswordLayout;
	private ImageView showPasswordIcon, showNewPasswordIcon;
	private TextView submitButton, gotItButton, recoverPasswordButton;

	private FirebaseAnalytics analytics;

	/**
	 * Null or empty input is rejected before the regex runs. The four flags and two numbers are
	 * passed unchanged to AppUtils.buildPasswordRegex.
	 */
	private boolean isStrongPassword(String password) {
		if (TextUtils.isEmpty(password)) return false;
		return AppUtils.matchesPattern(AppUtils.buildPasswordRegex(true, true, true, true, 8, 100), password);
	}

	/**
	 * Any edit to the new password, or focus returning to it, hides the requirements panel a
	 * failed submit may have shown.
	 */
	private void addNewPasswordListeners() {
		newPasswordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updatePasswordLayout(false);
			}

			@Override
			public void afterTextChanged(Editable editable) {}
		});

		newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					updatePasswordLayout(false);
				}
			}
		});
	}

	private void setPasswordLayoutVisible(boolean visible) {
		if (visible) {
			passwordLayout.setVisibility(View.VISIBLE);
		} else {
			passwordLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run before setClickListeners and addNewPasswordListeners, which use the views bound
	 * here. With no extras, neither flow's visibility is changed.
	 */
	void initViews(){
		analytics = FirebaseAnalytics.getInstance(this);
		analytics.setCurrentScreen(this, getResources().getString(R.string.change_password_text), null);

		forgetPasswordFlow = findViewById(R.id.forget_password_flow);
		changePasswordFlow = findViewById(R.id.change_password_flow);
		passwordLayout = findViewById(R.id.passwordLinearLayout);
		emailField = findViewById(R.id.email);
		passwordField = findViewById(R.id.password);
		newPasswordField = findViewById(R.id.newpassword);
		showPasswordLayout = findViewById(R.id.show_password_layout);
		showNewPasswordLayout = findViewById(R.id.show_new_password_layout);
		showPasswordIcon = findViewById(R.id.show_password_icon);
		showNewPasswordIcon = findViewById(R.id.show_new_password_icon);
		submitButton = findViewById(R.id.submit);
		gotItButton = findViewById(R.id.got_it);
		recoverPasswordButton = findViewById(R.id.recover_password);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if(bundle != null){
			// Populate email and show instructions
			String email = bundle.getString("email", null);
			emailField.setText(email);

			showResetInstructions(email);

			// If change password intent
			if(bundle.containsKey("changePassword") && bundle.getInt("changePassword") > 0){
				changePasswordFlow.setVisibility(View.VISIBLE);
				forgetPasswordFlow.setVisibility(View.GONE);
			}
			else{
				forgetPasswordFlow.setVisibility(View.VISIBLE);
				changePasswordFlow.setVisibility(View.GONE);
			}
		}
	}

	void setClickListeners(){
		gotItButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}

		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the network before anything is logged or sent; when offline, only a toast
				// is shown.
				if (NetworkChecker.isNetworkAvailable( ChangePasswordActivity.this.getApplicationContext())) {
					try{
						Map<String, Object> eventParams = new HashMap<String, Object>();
						Bundle bundle = new Bundle();
						eventParams.put("screen_name", "My Profile");
						bundle.putString("screen_name", "My Profile");
						analytics.logEvent(getString(R.string.analytics_change_password), bundle);
						AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_password), eventParams);
						// tracking end

						JSONObject passwordInfo = new JSONObject();
						// Both passwords are trimmed, so input made only of spaces counts as empty
						// and stops here.
						String oldPassword = getPasswordField().getText().toString().trim();
						String newPassword = getNewPasswordField().getText().toString().trim();

						if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)){
							Toast.makeText(ChangePasswordActivity.this, R.string.enter_password, Toast.LENGTH_SHORT).show();
							return;
						}

						// A weak new password sends nothing: the keyboard is hidden so the
						// requirements panel is visible.
						if(!validatePassword(newPassword)){
							// Hide keyboard and show password layout
							new AppUtils().hideKeyboard(ChangePasswordActivity.this);
							updatePasswordLayout(true);
						}
						else {
							// Hide password layout
							updatePasswordLayout(false);

							// Only the sha256 hashes leave the device, under the keys old_pass and
							// pass.
							String old = AppUtils.sha256(oldPassword);
							String newPass = AppUtils.sha256(newPassword);


							passwordInfo.put("old_pass", old);
							passwordInfo.put("pass", newPass);

							// Hide keyboard
							new AppUtils().hideKeyboard(ChangePasswordActivity.this);

							new PasswordChanger(ChangePasswordActivity.this).changePassword(passwordInfo);
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), ChangePasswordActivity.this.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
				}
			}
		});


		recoverPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
					try{
						// hiding keyboard
						new AppUtils().hideKeyboard(ChangePasswordActivity.this);

						new AnalyticsTracker(ChangePasswordActivity.this).logForgotLoginDetail(2);

						JSONObject emailInfo = new JSONObject();
						emailInfo.put("emailId", getEmailField().getText());

						// Check email existence
						new EmailChecker(ChangePasswordActivity.this).checkEmail(emailInfo, true);
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				else {
					Toast.makeText(getApplicationContext(),
							ChangePasswordActivity.this.getString(R.string.internet_connection_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		showPasswordLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any input type other than visible-password is treated as hidden, so the first
				// tap reveals the text. setSelection puts the cursor back at the end after the
				// input type changes.
				if(getPasswordField().getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
					getPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					getPasswordField().setSelection(getPasswordField().getText().length());
					getShowPasswordIcon().setImageResource(R.drawable.ic_show_password_enabled);
				} else {
					getPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					getPasswordField().setSelection(getPasswordField().getText().length());
					getShowPasswordIcon().setImageResource(R.drawable.ic_show_password_disabled);
				}
			}
		});

		showNewPasswordLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle as above, for the new-password field and its icon.
				if(getNewPasswordField().getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
					getNewPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					getNewPasswordField().setSelection(getNewPasswordField().getText().length());
					getShowNewPasswordIcon().setImageResource(R.drawable.ic_show_password_enabled);
				} else {
					getNewPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					getNewPasswordField().setSelection(getNewPasswordField().getText().length());
					getShowNewPasswordIcon().setImageResource(R.drawable.ic_show_password_disabled);
				}
			}
		});
	}

	public void showResetInstructions(String email){
		try {
			if (email.contains("@")){
				String[] parts = email.split("@");
				String part1 = parts[0]; // Text before @ symbol
				String part2 = parts[1]; // Text after @ symbol

				String d1 = "";
				for(int j=0; j<part1.length(); j++){
					if(j%2 == 0){
						d1 += part1.charAt(j);
					}
					else{
						d1 += "x";
					}
				}

				String d = "";
				if (part2.contains(".")){
					String[] parts2 = part2.split("\\.");
					String part3 = parts2[1]; // Text after .
					d = "@xxxxx." + part3;
				}

				((TextView)findViewById(R.id.success_text)).setText("Password Reset Instructions have been\n sent to " + d1 + d + ".");
				findViewById(R.id.forget_password_flow).setVisibility(View.VISIBLE);
				// The forget-password card is made visible here too, whatever flow the extras
				// select next.
				gotItButton.setText("GOT IT");
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.change_password_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		super.setupToolbar(toolbar, "");
		
		((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.change_password_text));
		toolbar.setNavigationIcon(R.drawable.arrow_green);

		initViews();

		setClickListeners();

		addNewPasswordListeners();
	}

	/**
	 * Thin wrapper so the submit handler and future checks share one entry point to
	 * isStrongPassword.
	 */
	private boolean validatePassword(String password) {
		return isStrongPassword(password);
	}

	/**
	 * Single place for the requirements panel's visibility, used by the submit handler and the
	 * new-password listeners.
	 */
	private void updatePasswordLayout(boolean isVisible) {
		setPasswordLayoutVisible(isVisible);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// As in initViews, the email field is refilled. getIntent() also still returns the
		// launching intent.
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();

		// No extras leaves the current flow and fields unchanged.
		if(bundle != null){
			// Populate email and show instructions
			String email = bundle.getString("email", null);
			emailField.setText(email);
			showResetInstructions(email);

			// If change password intent
			if(bundle.containsKey("changePassword") && bundle.getInt("changePassword") > 0){
				changePasswordFlow.setVisibility(View.VISIBLE);
				forgetPasswordFlow.setVisibility(View.GONE);
			}
			else{
				forgetPasswordFlow.setVisibility(View.VISIBLE);
				changePasswordFlow.setVisibility(View.GONE);
			}
		}
	}

	private TextInputEditText getEmailField() {
		return emailField;
	}

	private TextInputEditText getPasswordField() {
		return passwordField;
	}

	private TextInputEditText getNewPasswordField() {
		return newPasswordField;
	}

	private ImageView getShowPasswordIcon() {
		return showPasswordIcon;
	}

	private ImageView getShowNewPasswordIcon() {
		return showNewPasswordIcon;
	}
}
