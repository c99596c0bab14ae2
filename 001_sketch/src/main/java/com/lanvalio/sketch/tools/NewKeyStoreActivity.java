package com.lanvalio.sketch.tools;

import a.a.a.AdConfig;
import a.a.a.AliasValidator;
import a.a.a.AlertDialogBuilder;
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

import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Collects a key alias, a password and certificate subject fields, and creates a keystore at
 * AdConfig.getKeyStorePath().
 */
public class NewKeyStoreActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public Toolbar toolbar;
    public KeyStoreCreator keyStoreCreator;
    /**
     * The default validity in years. It is shown in the years field and passed to the creator.
     */
    public int validityYears = 25;
    public EditText aliasInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public EditText cnInput;
    public EditText ouInput;
    public EditText oInput;
    public EditText lInput;
    public EditText stInput;
    public EditText countryInput;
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
        setContentView(2131427471);

        toolbar = findViewById(2131231847);
        setSupportActionBar(toolbar);
        findViewById(2131231370).setVisibility(8);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(this, 2131625739));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new KeyStoreNavigationListener(this));
        keyStoreCreator = new KeyStoreCreator();

        TextView toolbarTitle = findViewById(2131232058);
        toolbarTitle.setText(StringResolver.getInstance().getString(this, 2131625739));

        Button confirmButton = findViewById(2131230834);
        confirmButton.setText(StringResolver.getInstance().getString(this, 2131625729));
        confirmButton.setOnClickListener(this);

        Button cancelButton = findViewById(2131230833);
        cancelButton.setText(StringResolver.getInstance().getString(this, 2131624974));
        cancelButton.setOnClickListener(this);

        TextView descText = findViewById(2131232022);
        descText.setText(AdConfig.KEY_STORE_DESC);

        aliasInput = findViewById(2131231035);

        TextInputLayout aliasLabel = findViewById(2131231820);
        aliasLabel.setHint(StringResolver.getInstance().getString(this, 2131625730));

        passwordInput = findViewById(2131231036);
        TextInputLayout passwordLabel = findViewById(2131231821);
        passwordLabel.setHint(StringResolver.getInstance().getString(this, 2131625726));

        confirmPasswordInput = findViewById(2131231037);
        TextInputLayout confPasswordLabel = findViewById(2131231822);
        confPasswordLabel.setHint(StringResolver.getInstance().getString(this, 2131625732));

        EditText yearsInput = findViewById(2131231045);
        TextInputLayout yearsLabel = findViewById(2131231832);
        yearsLabel.setHint(StringResolver.getInstance().getString(this, 2131625740));
        yearsInput.setText(String.valueOf(validityYears));

        TextView certLabel = findViewById(2131231898);
        certLabel.setText(StringResolver.getInstance().getString(this, 2131625738));

        cnInput = findViewById(2131231029);
        TextInputLayout cnLabel = findViewById(2131231811);
        cnLabel.setHint(StringResolver.getInstance().getString(this, 2131625734));

        ouInput = findViewById(2131231032);
        TextInputLayout ouLabel = findViewById(2131231814);
        ouLabel.setHint(StringResolver.getInstance().getString(this, 2131625736));

        oInput = findViewById(2131231031);
        TextInputLayout oLabel = findViewById(2131231813);
        oLabel.setHint(StringResolver.getInstance().getString(this, 2131625735));

        lInput = findViewById(2131231030);
        TextInputLayout lLabel = findViewById(2131231812);
        lLabel.setHint(StringResolver.getInstance().getString(this, 2131625731));

        stInput = findViewById(2131231033);
        TextInputLayout stLabel = findViewById(2131231815);
        stLabel.setHint(StringResolver.getInstance().getString(this, 2131625737));

        countryInput = findViewById(2131231028);
        TextInputLayout countryLabel = findViewById(2131231810);
        countryLabel.setHint(StringResolver.getInstance().getString(this, 2131625733));

        aliasValidator = new AliasValidator(getApplicationContext(), aliasLabel);
        // Password and confirmation must each be 4 to 32 characters long.
        passwordValidator = new LengthValidator(getApplicationContext(), passwordLabel, 4, 32);
        confirmPasswordValidator = new LengthValidator(getApplicationContext(), confPasswordLabel, 4, 32);
        cnValidator = new RequiredValidator(getApplicationContext(), cnLabel);
        ouValidator = new RequiredValidator(getApplicationContext(), ouLabel);
        oValidator = new RequiredValidator(getApplicationContext(), oLabel);
        lValidator = new RequiredValidator(getApplicationContext(), lLabel);
        stValidator = new RequiredValidator(getApplicationContext(), stLabel);
        countryValidator = new RequiredValidator(getApplicationContext(), countryLabel);

        // Asks the keyboard to start in English input mode for fields that end up in the
        // certificate.
        aliasInput.setPrivateImeOptions("defaultInputmode=english;");
        cnInput.setPrivateImeOptions("defaultInputmode=english;");
        ouInput.setPrivateImeOptions("defaultInputmode=english;");
        oInput.setPrivateImeOptions("defaultInputmode=english;");
        lInput.setPrivateImeOptions("defaultInputmode=english;");
        stInput.setPrivateImeOptions("defaultInputmode=english;");
        countryInput.setPrivateImeOptions("defaultInputmode=english;");
    }

    public final void showResultDialog(boolean isSuccess, String keyStorePassword) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), 2131625738));
        if (isSuccess) {
            dialog.setIcon(2131165404);
            dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), 2131625719));
        } else {
            dialog.setIcon(2131165548);
            dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), 2131625722));
        }
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), 2131624977), new KeyStoreDialogClickListener(this, dialog, isSuccess, keyStorePassword));
        dialog.show();
    }

    public final void createKeyStore() {
        // Checks run in order: lengths, then the match, then alias and subject fields. A mismatch
        // clears both password fields and stops before the remaining fields are checked.
        if (!passwordValidator.validate() || !confirmPasswordValidator.validate()) { return; }
        String keyStorePw = passwordInput.getText().toString();
        if (!keyStorePw.equals(confirmPasswordInput.getText().toString())) {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), 2131625727), 0).show();
            passwordInput.setText("");
            confirmPasswordInput.setText("");
            return;
        }
        if (!aliasValidator.validate()) { return; }
        if (!cnValidator.validate()) { return; }
        if (!ouValidator.validate()) { return; }
        if (!oValidator.validate()) { return; }
        if (!lValidator.validate()) { return; }
        if (!stValidator.validate()) { return; }
        if (!countryValidator.validate()) { return; }
        // The subject is assembled in the fixed order CN, OU, O, L, ST, C.
        StringBuffer subjectBuffer = new StringBuffer();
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
            e.printStackTrace();
            showResultDialog(false, null);
        }
    }

    public void onClick(View v) {
        // Drops rapid repeat clicks so one double tap cannot start keystore creation twice.
        if (ClickGuard.isDoubleClick()) { return; }
        // These ids are the cancel and confirm buttons wired in onCreate.
        switch (v.getId()) {
            case 2131230833:
                finish();
                break;
            case 2131230834:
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
        tracker.setScreenName(NewKeyStoreActivity.class.getSimpleName().toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
