/*
 * Shows the competition's terms in a WebView with an agreement checkbox and an accept button.
 * onCreate sets the toolbar, all label texts and the back and accept click listeners. onPostCreate
 * then attaches the checkbox listener, resets the checkbox to unchecked and disables the button,
 * and loads the terms page from the server's base URL. The button starts disabled each time the
 * screen is created.
 */
package com.lanvalio.sketch.competition;

import a.a.a.ServerApi;
import a.a.a.TermsAcceptClickListener;
import a.a.a.TermsBackClickListener;
import a.a.a.TermsCheckedChangeListener;
import app.common.util.StringResolver;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

public class CompetitionTermsActivity extends BaseAppCompatActivity {

    public Toolbar _toolbar;

    public TextView _tv_title;
    public TextView _tv_desc;
    public TextView _tv_notice;
    public WebView wv_terms;
    public CheckBox _cb_agreement;
    public Button _btn_accept;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.competition_terms_activity);

        _toolbar = findViewById(R.id._toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.top_layout).setVisibility(View.GONE);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.competition_title_terms_service_goes_submit_your_works));

        _toolbar.setNavigationOnClickListener(new TermsBackClickListener(this));

        _tv_title = findViewById(R.id._tv_title);
        _tv_desc = findViewById(R.id._tv_desc);
        _tv_notice = findViewById(R.id._tv_notice);
        wv_terms = findViewById(R.id.wv_terms);
        _cb_agreement = findViewById(R.id._cb_agreement);
        _btn_accept = findViewById(R.id._btn_accept);

        _tv_title.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.competition_terms_title));
        _tv_desc.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.competition_terms_desc));
        _tv_notice.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.competition_notice_type_of_project_to_submit));
        _cb_agreement.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.competition_terms_checkentry));
        _btn_accept.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.commom_word_accept));

        _btn_accept.setOnClickListener(new TermsAcceptClickListener(this));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The listener is attached before the reset; the button is still disabled directly because
        // setChecked(false) on an unchecked box fires no change event.
        _cb_agreement.setOnCheckedChangeListener(new TermsCheckedChangeListener(this));
        _cb_agreement.setChecked(false);
        _btn_accept.setEnabled(false);

        loadTermsPage();
    }

    public final void loadTermsPage() {
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv_terms.setWebViewClient(new WebViewClient());
        // The page address is the server's base URL followed by "terms_competition.html".
        wv_terms.loadUrl(ServerApi.baseUrl() + "terms_competition.html");
    }

}
