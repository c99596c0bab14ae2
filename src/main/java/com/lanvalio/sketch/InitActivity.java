/*
 * Launch activity that opens MainActivity and then finishes itself, so Back from the home screen
 * does not return here.
 */
package com.lanvalio.sketch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the home screen.
 */
public class InitActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
