/*
 * Shows a web page in a WebView under a title taken from the TITLE_ACTIVITY extra, loading the
 * URL_MOSAIC extra. JavaScript and zoom are turned on.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

public class WebViewActivity extends Activity {

	private static final String TAG = "WebViewActivity";
	private LinearLayout webViewBackButton;
	private TextView webViewTitle;
	private Intent intent;
	private WebView webViewWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		Log.i(TAG, "onCreate");
		intent = getIntent();
		String title = intent.getStringExtra("TITLE_ACTIVITY");
		String url = intent.getStringExtra("URL_MOSAIC");

		// A URL without a scheme is joined to the server URL with one slash between them: "page"
		// becomes the server URL plus "/page", and "/page" is not given a second slash.
		if (url != null && !url.contains("://")) {
			url = Globals.globalMainURL + (url.startsWith("/") ? "" : "/") + url;
		}

		webViewBackButton = (LinearLayout) findViewById(R.id.web_view_back_button);
		webViewBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});

		webViewTitle = (TextView) findViewById(R.id.web_view_title_bar);
		webViewWebview = (WebView) findViewById(R.id.web_view_webview);

		webViewTitle.setText(title);

		WebSettings webSettings = webViewWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// a browser.
		webViewWebview.setWebViewClient(new WebViewClient());
		webViewWebview.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}

}
