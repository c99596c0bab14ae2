package com.lanvalio.sketch.acc;

// Stand-in for the app's sign-in service (account sign-in is not rebuilt): the screen takes a
// user name and records a local session (a.a.a.LoginSession) under it.

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import a.a.a.LoginSession;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText nameInput = new EditText(this);
        nameInput.setHint("User name");
        nameInput.setSingleLine(true);
        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    return;
                }
                new LoginSession(LoginActivity.this).login(name);
                // An (empty) data intent: callers read extras from the result of the request
                // code they shared with the sign-in (SharedViewsListActivity, 456).
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        layout.addView(nameInput);
        layout.addView(signInButton);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }
}
