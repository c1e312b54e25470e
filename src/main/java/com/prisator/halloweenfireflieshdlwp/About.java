/*
 * Shows a promotional web page inside a WebView, starting from a fixed address that a caller can
 * replace through a "message" extra holding an http or https URL. The WebViewClient keeps only
 * that exact address inside the view and hands every other link to an ACTION_VIEW intent. A
 * progress dialog appears when a page starts and is dismissed when it finishes or fails. The page
 * loads only when Utilities.isInternetConnection returns true; otherwise a toast is shown and the
 * view stays empty.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class About extends Activity {
	/**
	 * Created in onPageStarted, so it stays null until the first page starts loading.
	 */
	private ProgressDialog dialog = null;
	private String promotion_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		promotion_url = "http://promotions.example/resources/promotion/";

		Button exit_button = (Button) findViewById(R.id.aboutExitButton);
		exit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//check if we got a message parameter
        Bundle extras = getIntent().getExtras(); 
        
        final WebView web_view =  (WebView) findViewById(R.id.promotion_web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
		
        if (extras != null) {
            String message = extras.getString("message");
            
            // Plus signs are turned back into spaces before any check, and a missing or empty
            // message keeps the default address.
            String messageText = message != null ? message.replace('+', ' ') : null;
            if(messageText != null && !messageText.isEmpty()) {
            	String messageUrl = messageText.replace("\\", "");
            	String scheme = Uri.parse(messageUrl).getScheme();
            	if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            		promotion_url = messageUrl;
            	}
            }
        } 
        
		web_view.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView web_view, String url) {
				super.shouldOverrideUrlLoading(web_view, url);

				// keep the promotion page itself in the webview
				if (url.equals(promotion_url)) {
					// Returning false lets the WebView load it; the match is exact, so an address
					// differing only by a trailing slash goes to the external intent instead.
					return false;
				}
				// follow the url to another web page
				else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					// A link that no installed app handles is left unopened.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					// Returning true stops the WebView from loading the link itself, whether or
					// not an app opened it.
					return true;
				}
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				web_view.requestLayout();
				dialog.dismiss();
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Redirects and frames start pages too; one loading dialog is shown at a time.
				if (dialog == null || !dialog.isShowing())
					dialog = ProgressDialog.show(About.this, "Loading...", "Please wait while content is loading", true, true);
				super.onPageStarted(view, url, favicon);
			}
			
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				try{
					dialog.dismiss();
				}
				catch (Exception e ) {
					e.printStackTrace();
				}

	        }
		});
		
		if (Utilities.isInternetConnection(this))
			web_view.loadUrl(promotion_url);
		else
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
	}
}
