/*
 * Lets the user supply a Google Play service-account key, either by picking a JSON file with the
 * system content picker or by pasting its text, and stores it at getKeyFilePath. A picked file
 * only fills the text field, and nothing is written until the save button passes the text through
 * clientEmail. clientEmail also gives the account e-mail shown for the stored key when the screen
 * opens. A valid save returns RESULT_OK and closes the screen, while an invalid one shows a toast
 * and the screen stays.
 */
package com.lanvalio.sketch.publish.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import app.common.util.ToastUtil;

/**
 * The Google Play service account that the publish wizard signs in with: its JSON key file is
 * picked or pasted, checked to be a service-account key, and kept as service_account.json in the
 * publish folder. Extra isNewSetting: opened by the wizard because the file was missing.
 */
public class PublishAccountSettingActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Request code that ties the file picker's result back to onActivityResult.
     */
    private static final int REQUEST_KEY_FILE = 1;

    public EditText keyEdit;
    public TextView accountText;
    public boolean isNewSetting;

    /**
     * Static, so it can be called without an instance of this screen; the file sits directly under
     * the publish directory.
     */
    public static String getKeyFilePath() {
        return AdConfig.getPublishDirectoryPath() + File.separator + "service_account.json";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_account_setting);
        isNewSetting = getIntent().getBooleanExtra("isNewSetting", false);
        keyEdit = findViewById(R.id.et_service_account);
        accountText = findViewById(R.id.tv_service_account);
        findViewById(R.id.btn_pick_file).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        // Shows the stored key's account e-mail, or the none string when the read text is empty; a
        // stored file that is no service-account key shows as an empty label because clientEmail
        // returns "".
        String current = new FileUtil().readFile(getKeyFilePath());
        accountText.setText(current.isEmpty() ? getString(R.string.publish_account_none) : clientEmail(current));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_pick_file) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/json");
            startActivityForResult(intent, REQUEST_KEY_FILE);
        } else {
            // Any view other than the pick button is taken as the save button, the only other view
            // given this listener.
            save(keyEdit.getText().toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_KEY_FILE && resultCode == RESULT_OK && data != null) {
            // The picked text replaces the field's contents but is neither checked nor saved yet;
            // any I/O or runtime failure, such as a URI that cannot be opened, leaves the field
            // unchanged and shows the invalid-key toast.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                keyEdit.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                ToastUtil.makeText(this, R.string.publish_account_invalid, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** The service account's e-mail, or "" when the text is no service-account key. */
    public static String clientEmail(String json) {
        try {
            JsonObject key = JsonParser.parseString(json).getAsJsonObject();
            // A missing field makes get return null and the call throw, which the catch turns into
            // ""; for example {"type":"authorized_user"} fails the first test, and a private_key
            // without the text PRIVATE KEY fails the second.
            if (!"service_account".equals(key.get("type").getAsString()) || !key.get("private_key").getAsString().contains("PRIVATE KEY")) {
                return "";
            }
            return key.get("client_email").getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    public void save(String json) {
        // Uses the same check as the label, so only text that yields a client_email is ever
        // written; RESULT_OK tells the caller that the key file now exists.
        if (clientEmail(json).isEmpty()) {
            ToastUtil.makeText(this, R.string.publish_account_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        new FileUtil().writeText(getKeyFilePath(), json);
        setResult(RESULT_OK);
        finish();
    }
}
