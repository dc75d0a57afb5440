/*
 * Shows the page named by the url extra in a WebView that fills the activity, with the title extra
 * as the window title. Links open in the same WebView, and back walks its history before closing
 * the screen. Each resume is broadcast to the local service action, as the other screens do.
 */
package com.ixvelio.kf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.utils.Constants;

public class WebViewActivity extends Activity {

	WebView webView = null;
	private String url;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		setContentView(webView);

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");

		setTitle(title);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// On API levels 11 through 16 the platform exposes a JavaScript interface under this name;
		// removing it keeps loaded pages from reaching it.
		if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

		webView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent);

		super.onResume();
	}

	private WebViewClient webViewClient = new WebViewClient() {
		// Loading the link here and returning true keeps navigation inside this WebView instead of
		// handing it to another app.
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			view.loadUrl(url);
			return true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the previous page when there is one, and closes the activity only at
			// the start of history.
			if(webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
