/*
 * Home screen that builds a column of buttons at runtime, one per entry, each bound to a click
 * listener that opens another screen. Entries that expect an answer use request codes:
 * onActivityResult shows a picked MIME type or, after the competition terms are accepted, opens
 * the submission screen. Storage entries check the write permission first and request it when it
 * is missing; onRequestPermissionsResult then opens the waiting screen if the permission was
 * granted.
 */
package com.lanvalio.sketch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.acc.LoginActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvalio.sketch.bill.SubscribeActivity;
import com.lanvalio.sketch.competition.CompetitionSubmitActivity;
import com.lanvalio.sketch.competition.CompetitionTermsActivity;
import com.lanvalio.sketch.editor.component.ShowFilePickerTypesActivity;
import com.lanvalio.sketch.lib.base.BaseActivity;
import com.lanvalio.sketch.shared.SharedSearchCollectionListActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;
import com.lanvalio.sketch.publish.ManagePublishActivity;
import com.lanvalio.sketch.shared.views.SharedViewsListActivity;
import com.lanvalio.sketch.tools.ImportProjectActivity;
import com.lanvalio.sketch.tools.NewKeyStoreActivity;

/**
 * Home screen: one entry for each screen that the app starts from here.
 */
public class MainActivity extends BaseActivity {
    /**
     * Codes 1 and 2 are for activity results, 3 and 4 for permission requests. Within each
     * callback the codes must differ, or one entry's answer would start another entry's follow-up.
     */
    private static final int REQUEST_MIME_TYPE = 1;
    private static final int REQUEST_COMPETITION_TERMS = 2;
    private static final int REQUEST_STORAGE = 3;
    private static final int REQUEST_PUBLISH_STORAGE = 4;
    /** The competition that accepting the terms enters: a row the server is given in its competitions table. */
    private static final int COMPETITION_ID = 1;

    /**
     * Container that receives the entry buttons in the order of the addEntry calls.
     */
    public LinearLayout entries;
    public TextView resultText;
    /**
     * Public; HomeSearchListener reads it when a search entry is tapped.
     */
    public EditText searchText;
    /**
     * Link text for the import entry; it is trimmed and parsed as a Uri on each tap.
     */
    public EditText linkInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The views are looked up before any addEntry call, because addEntry appends to entries
        // and would throw on a null container.
        entries = findViewById(R.id.layout_entries);
        resultText = findViewById(R.id.tv_result);
        searchText = findViewById(R.id.et_search);
        linkInput = findViewById(R.id.et_link);

        addEntry(R.string.home_competition_terms, new ScreenEntryListener(CompetitionTermsActivity.class, REQUEST_COMPETITION_TERMS));
        addEntry(R.string.home_file_picker, new ScreenEntryListener(ShowFilePickerTypesActivity.class, REQUEST_MIME_TYPE));
        addEntry(R.string.home_shared_views, new ScreenEntryListener(SharedViewsListActivity.class));
        addEntry(R.string.home_search, new HomeSearchListener(this, SearchResultActivity.class));
        addEntry(R.string.home_search_collections, new HomeSearchListener(this, SharedSearchCollectionListActivity.class));
        addEntry(R.string.home_shared_more_blocks, new ScreenEntryListener(SharedMoreBlocksListActivity.class));
        addEntry(R.string.home_shared_blocks, new ScreenEntryListener(SharedBlocksListActivity.class));
        // Publishing needs storage access, so this entry goes through the permission check instead
        // of a plain screen start.
        addEntry(R.string.home_manage_publish, new PublishEntryListener());
        addEntry(R.string.home_sign_in, new ScreenEntryListener(LoginActivity.class));
        addEntry(R.string.home_import_project, new ImportEntryListener());
        addEntry(R.string.home_new_key_store, new KeyStoreEntryListener());
        // false opens my shared languages; true opens the signed-in user's languages.
        addEntry(R.string.home_my_languages, new LanguageEntryListener(this, false));
        addEntry(R.string.home_user_languages, new LanguageEntryListener(this, true));
        addEntry(R.string.home_subscribe, new ScreenEntryListener(SubscribeActivity.class));
    }

    /**
     * Creates a plain Button labelled from the string resource and appends it after the buttons
     * already in entries, so entries must be set first.
     */
    public void addEntry(int textId, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(listener);
        entries.addView(button);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is read. The mime_type extra is shown as it is, and data must be
        // non-null in that case.
        if (requestCode == REQUEST_MIME_TYPE && resultCode == RESULT_OK) {
            resultText.setText(data.getStringExtra("mime_type"));
        }
        // Accepting the terms returns OK, and the submission screen then opens for COMPETITION_ID.
        // Any other result does nothing.
        if (requestCode == REQUEST_COMPETITION_TERMS && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, CompetitionSubmitActivity.class);
            intent.putExtra("competition_id", COMPETITION_ID);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers an empty grantResults, so the length is checked before
        // index 0 is read. Only one permission was asked, so index 0 holds its answer.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, NewKeyStoreActivity.class));
        }
        if (requestCode == REQUEST_PUBLISH_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, ManagePublishActivity.class));
        }
    }

    /** Starts a screen; for a result when the entry gives a request code. */
    private class ScreenEntryListener implements View.OnClickListener {
        private final Class<?> screen;
        /**
         * Boxed so that null can mean no result is wanted; the int constructor autoboxes its code.
         */
        private final Integer requestCode;

        ScreenEntryListener(Class<?> screen) {
            this.screen = screen;
            this.requestCode = null;
        }

        ScreenEntryListener(Class<?> screen, int requestCode) {
            this.screen = screen;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this, screen);
            // With null the screen starts plainly. With a code it starts for a result, which comes
            // back through onActivityResult under that code.
            if (requestCode == null) {
                startActivity(intent);
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    }

    /** Opens the import screen with the typed shared-project link as its data. */
    private class ImportEntryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this, ImportProjectActivity.class);
            // An empty field gives an empty Uri; the import screen still opens and receives it as
            // its data.
            intent.setData(Uri.parse(linkInput.getText().toString().trim()));
            startActivity(intent);
        }
    }

    /** The key store is written to storage: the screen opens once the permission is granted. */
    private class KeyStoreEntryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // If the permission is already granted, the screen opens at once. Otherwise the answer
            // arrives in onRequestPermissionsResult under REQUEST_STORAGE.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(MainActivity.this, NewKeyStoreActivity.class));
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        }
    }

    /** The publish wizard reads and writes the projects: the list opens once storage access is granted. */
    private class PublishEntryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(MainActivity.this, ManagePublishActivity.class));
            } else {
                // REQUEST_PUBLISH_STORAGE keeps this answer apart from the key store's, so a grant
                // opens the publish list and not the key store screen.
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PUBLISH_STORAGE);
            }
        }
    }
}
