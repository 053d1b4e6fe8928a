package com.rensazo.camu;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of extra "page" under the title of extra "title".
 */
public class CamuWebViewActivity extends ActionBarActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);

		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

		// A WebViewClient that does not override loading makes links open in this view instead
		// of a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("page"));
	}
}
