/*
 * Builds a form for creating a signing keystore and creates it on confirm. onCreate binds the
 * inputs and their hints and attaches one validator to each field's TextInputLayout. onClick sends
 * the confirm button to createKeyStore and the cancel button to finish. createKeyStore validates
 * in a fixed order and builds a distinguished-name subject from the six certificate fields. It
 * passes the subject with validityYears, the alias and the password to KeyStoreCreator, then
 * reports the outcome through showResultDialog. Access is checked in both onCreate and onResume.
 */
package com.lanvalio.sketch.tools;

import a.a.a.AdConfig;
import a.a.a.AliasValidator;
import a.a.a.AppDialog;
import a.a.a.KeyStoreCreator;
import a.a.a.KeyStoreDialogClickListener;
import a.a.a.KeyStoreNavigationListener;
import a.a.a.LengthValidator;
import a.a.a.RequiredValidator;
import app.common.util.ClickGuard;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Collects a key alias, a password and certificate subject fields, and creates a keystore at
 * AdConfig.getKeyStorePath().
 */
public class NewKeyStoreActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public Toolbar toolbar;
    /**
     * Created once in onCreate and reused by every createKeyStore call on this screen.
     */
    public KeyStoreCreator keyStoreCreator;
    /**
     * The default validity in years. It is shown in the years field and passed to the creator.
     */
    public int validityYears = 25;
    /**
     * The text inputs below are assigned in onCreate and read only by createKeyStore when it
     * builds the alias, password and subject.
     */
    public EditText aliasInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public EditText cnInput;
    public EditText ouInput;
    public EditText oInput;
    public EditText lInput;
    public EditText stInput;
    public EditText countryInput;
    /**
     * Each validator wraps the TextInputLayout of its own field and is created in onCreate;
     * createKeyStore calls validate() on it and stops at the first false result.
     */
    public AliasValidator aliasValidator;
    public LengthValidator passwordValidator;
    public LengthValidator confirmPasswordValidator;
    public RequiredValidator cnValidator;
    public RequiredValidator ouValidator;
    public RequiredValidator oValidator;
    public RequiredValidator lValidator;
    public RequiredValidator stValidator;
    public RequiredValidator countryValidator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!isAccessAllowed()) { finish(); }
        setContentView(R.layout.activity_new_key_store);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The layout's own title view is hidden; the title is set on the support action bar below
        // and repeated in tv_page_title.
        findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(this, R.string.keystore_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Handles taps on the toolbar's up arrow, which is enabled on the line before.
        toolbar.setNavigationOnClickListener(new KeyStoreNavigationListener(this));
        keyStoreCreator = new KeyStoreCreator();

        TextView toolbarTitle = findViewById(R.id.tv_page_title);
        toolbarTitle.setText(StringResolver.getInstance().getString(this, R.string.keystore_title));

        Button confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setText(StringResolver.getInstance().getString(this, R.string.keystore_button_create));
        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        confirmButton.setOnClickListener(this);

        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setText(StringResolver.getInstance().getString(this, R.string.common_word_cancel));
        cancelButton.setOnClickListener(this);

        TextView descText = findViewById(R.id.tv_keystore_desc);
        // The description comes from an AdConfig constant, not a string resource, so it is not
        // passed through StringResolver.
        descText.setText(AdConfig.KEY_STORE_DESC);

        aliasInput = findViewById(R.id.et_key_alias);

        TextInputLayout aliasLabel = findViewById(R.id.til_key_alias);
        aliasLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_alias));

        passwordInput = findViewById(R.id.et_password);
        TextInputLayout passwordLabel = findViewById(R.id.til_password);
        passwordLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_password));

        confirmPasswordInput = findViewById(R.id.et_password_confirm);
        TextInputLayout confPasswordLabel = findViewById(R.id.til_password_confirm);
        confPasswordLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_password_confirm));

        EditText yearsInput = findViewById(R.id.et_validity);
        TextInputLayout yearsLabel = findViewById(R.id.til_validity);
        yearsLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_validity));
        // The years field starts out showing validityYears, so it reads 25 by default.
        yearsInput.setText(String.valueOf(validityYears));

        TextView certLabel = findViewById(R.id.tv_certificate_label);
        certLabel.setText(StringResolver.getInstance().getString(this, R.string.keystore_certificate));

        cnInput = findViewById(R.id.et_common_name);
        TextInputLayout cnLabel = findViewById(R.id.til_common_name);
        cnLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_common_name));

        ouInput = findViewById(R.id.et_org_unit);
        TextInputLayout ouLabel = findViewById(R.id.til_org_unit);
        ouLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_org_unit));

        oInput = findViewById(R.id.et_organization);
        TextInputLayout oLabel = findViewById(R.id.til_organization);
        oLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_organization));

        lInput = findViewById(R.id.et_locality);
        TextInputLayout lLabel = findViewById(R.id.til_locality);
        lLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_locality));

        stInput = findViewById(R.id.et_state);
        TextInputLayout stLabel = findViewById(R.id.til_state);
        stLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_state));

        countryInput = findViewById(R.id.et_country);
        TextInputLayout countryLabel = findViewById(R.id.til_country);
        countryLabel.setHint(StringResolver.getInstance().getString(this, R.string.keystore_hint_country));

        // The alias gets its own AliasValidator, while the password fields get length checks and
        // the subject fields get presence checks.
        aliasValidator = new AliasValidator(getApplicationContext(), aliasLabel);
        // Password and confirmation must each be 4 to 32 characters long.
        passwordValidator = new LengthValidator(getApplicationContext(), passwordLabel, 4, 32);
        confirmPasswordValidator = new LengthValidator(getApplicationContext(), confPasswordLabel, 4, 32);
        // All six subject fields get a RequiredValidator, so each must pass before the subject
        // string is built.
        cnValidator = new RequiredValidator(getApplicationContext(), cnLabel);
        ouValidator = new RequiredValidator(getApplicationContext(), ouLabel);
        oValidator = new RequiredValidator(getApplicationContext(), oLabel);
        lValidator = new RequiredValidator(getApplicationContext(), lLabel);
        stValidator = new RequiredValidator(getApplicationContext(), stLabel);
        countryValidator = new RequiredValidator(getApplicationContext(), countryLabel);

        // Asks the keyboard to start in English input mode for fields that end up in the
        // certificate.
        aliasInput.setPrivateImeOptions("defaultInputmode=english;");
        // The same IME hint is applied to each subject field, while the password fields are left
        // without it.
        cnInput.setPrivateImeOptions("defaultInputmode=english;");
        ouInput.setPrivateImeOptions("defaultInputmode=english;");
        oInput.setPrivateImeOptions("defaultInputmode=english;");
        lInput.setPrivateImeOptions("defaultInputmode=english;");
        stInput.setPrivateImeOptions("defaultInputmode=english;");
        countryInput.setPrivateImeOptions("defaultInputmode=english;");
    }

    /**
     * The title is always the certificate string; isSuccess picks both the icon and the message.
     * The password is only forwarded to the OK listener, and on failure it is null.
     */
    public final void showResultDialog(boolean isSuccess, String keyStorePassword) {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.keystore_certificate));
        if (isSuccess) {
            dialog.setIcon(R.drawable.ic_key_created);
            dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.keystore_created));
        } else {
            dialog.setIcon(R.drawable.ic_key_failed);
            dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.keystore_create_failed));
        }
        // The OK listener gets the dialog, the success flag and the password, so whatever it does
        // next can depend on the outcome.
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.keystore_dialog_ok), new KeyStoreDialogClickListener(this, dialog, isSuccess, keyStorePassword));
        dialog.show();
    }

    public final void createKeyStore() {
        // Checks run in order: lengths, then the match, then alias and subject fields. A mismatch
        // clears both password fields and stops before the remaining fields are checked.
        if (!passwordValidator.validate() || !confirmPasswordValidator.validate()) { return; }
        // This is read only after both length checks pass, so the value used for creation already
        // meets the 4 to 32 character rule.
        String keyStorePw = passwordInput.getText().toString();
        // String.equals is exact and case-sensitive, so "abcd" against "abcD" counts as a mismatch
        // and clears both fields.
        if (!keyStorePw.equals(confirmPasswordInput.getText().toString())) {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.keystore_password_mismatch), Toast.LENGTH_SHORT).show();
            passwordInput.setText("");
            confirmPasswordInput.setText("");
            return;
        }
        // Because each check returns early, a single click surfaces only the first invalid field;
        // later fields are not checked until it is fixed.
        if (!aliasValidator.validate()) { return; }
        if (!cnValidator.validate()) { return; }
        if (!ouValidator.validate()) { return; }
        if (!oValidator.validate()) { return; }
        if (!lValidator.validate()) { return; }
        if (!stValidator.validate()) { return; }
        if (!countryValidator.validate()) { return; }
        // The subject is assembled in the fixed order CN, OU, O, L, ST, C.
        StringBuffer subjectBuffer = new StringBuffer();
        // For example, fields A, B, C, D, E and KR produce "CN=A, OU=B, O=C, L=D, ST=E, C=KR". The
        // text of each field is appended as typed.
        subjectBuffer.append("CN=");
        subjectBuffer.append(cnInput.getText().toString());
        subjectBuffer.append(", OU=");
        subjectBuffer.append(ouInput.getText().toString());
        subjectBuffer.append(", O=");
        subjectBuffer.append(oInput.getText().toString());
        subjectBuffer.append(", L=");
        subjectBuffer.append(lInput.getText().toString());
        subjectBuffer.append(", ST=");
        subjectBuffer.append(stInput.getText().toString());
        subjectBuffer.append(", C=");
        subjectBuffer.append(countryInput.getText().toString());
        try {
            // Any exception from creation shows the failure dialog. The password reaches the
            // dialog listener only on success.
            keyStoreCreator.create(AdConfig.getKeyStorePath(), subjectBuffer.toString(), validityYears, aliasInput.getText().toString(), keyStorePw);
            showResultDialog(true, keyStorePw);
        } catch (Exception e) {
            // The failure dialog shows only a generic message; the exception's details go to the
            // stack trace output.
            e.printStackTrace();
            showResultDialog(false, null);
        }
    }

    /**
     * Implements View.OnClickListener for the two buttons registered in onCreate.
     */
    public void onClick(View v) {
        // Drops rapid repeat clicks so one double tap cannot start keystore creation twice.
        if (ClickGuard.isDoubleClick()) { return; }
        // These ids are the cancel and confirm buttons wired in onCreate.
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel closes the screen without creating anything or showing a dialog.
                finish();
                break;
            case R.id.btn_confirm:
                // Confirm runs all validation and creation on the calling thread, and the result
                // dialog appears before this returns.
                createKeyStore();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission is checked again on every resume, since it can change while the screen is in
        // the background.
        if(!isAccessAllowed()) { finish(); }
        // A screen view is reported under the class's simple name on every resume.
        tracker.setScreenName(NewKeyStoreActivity.class.getSimpleName());
        // The hit is built from an empty ScreenViewBuilder, so it carries only the screen name set
        // just above.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
