/*
 * Shows a web page full screen, with a spinner until it loads, and reports its closing to native
 * code. onCreate reads the callback pair, URL and platform from the launch intent, builds the page
 * URL from the last two and loads it. The close link, the back-like keys and both exits from the
 * load-failure dialog each fire the same native callback with an empty string before calling
 * finish. Links to other pages go to FrameworkWrapper.openURL instead of this view.
 */
package com.hg.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

/**
 * News page activity.
 */
public class NewsPageActivity extends Activity {

  /**
   * Callback handles from the intent, 0 when absent; they are only passed on unchanged to
   * NativeMessageHandler.
   */
  private int callbackObject = 0;
  private int callbackMethod = 0;
  /**
   * Either may be null when the intent lacks it; both are used only to build the page URL.
   */
  private String platform = null;
  private String url = null;
  /**
   * Kept as a field so onResume can give it focus again.
   */
  private WebView webView;

  /**
   * Hides the action bar on API 11 and up, and on API 19 and up sets the sticky immersive flags so
   * the status and navigation bars stay hidden until swiped in.
   */
  @SuppressLint("NewApi")
  private void applyFullscreen() {
    if (Build.VERSION.SDK_INT >= 11) {
      if (getActionBar() != null) {
        getActionBar().hide();
      }
    }
    if (Build.VERSION.SDK_INT >= 19) {
      int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      getWindow().getDecorView().setSystemUiVisibility(flags);
    }
  }

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      callbackObject = intent.getIntExtra("com.hg.news.extra.callbackObject", 0);
      callbackMethod = intent.getIntExtra("com.hg.news.extra.callbackMethod", 0);
      url = intent.getStringExtra("com.hg.news.extra.url");
      platform = intent.getStringExtra("com.hg.news.extra.platform");
    }

    RelativeLayout contentLayout = new RelativeLayout(this);
    contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    if (Build.VERSION.SDK_INT >= 11) {
      settings.setDisplayZoomControls(false);
    }

    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
    LayoutParams loaderParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    loaderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    progressBar.setLayoutParams(loaderParams);

    // Computed once and captured, so the client below can compare against it to tell the page's
    // own load from other links and from failures of other URLs.
    final String pageUrl = FrameworkWrapper.getNewsPageUrl(url, platform);

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String selectedUrl) {
        if (selectedUrl.startsWith("action://", 0)) {
          if (selectedUrl.equals("action://close")) {
            NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
            NewsPageActivity.this.finish();
          }
          return true;
        } else if (selectedUrl.equals(pageUrl)) {
          return false;
        } else {
          FrameworkWrapper.openURL(selectedUrl);
          return true;
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl) {

        // Only a failure of the page URL shows the dialog; errors for other URLs are ignored.
        if (failingUrl.equals(pageUrl)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(NewsPageActivity.this);
          builder.setTitle("Error");
          builder.setMessage("Failed to load the news page!");
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
              NewsPageActivity.this.finish();
            }

          });
          // Cancelling the dialog, for example with back, answers and closes the same way as Ok,
          // so both exits fire the callback.
          builder.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
              NewsPageActivity.this.finish();
            }

          });
          builder.show();
        }

      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // The spinner is removed as soon as a page finishes loading.
        if (progressBar != null) {
          contentLayout.removeView(progressBar);
        }
      }
    });

    // The listener is attached to the WebView, so these keys reach it only while the WebView has
    // focus; that is why focus is requested here and again in onResume.
    webView.setOnKeyListener(new OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_Y:
          // One press answers once: the down is taken, the release closes.
          if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
          }
          NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
          NewsPageActivity.this.finish();
          return true;
        }

        // Any other key returns false, so the WebView handles it.
        return false;
      }
    });

    LayoutParams pageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(pageParams);

    contentLayout.addView(webView);
    // The spinner is added last, so it is drawn centred over the page.
    contentLayout.addView(progressBar);
    setContentView(contentLayout);

    applyFullscreen();
    if (Build.VERSION.SDK_INT >= 11) {
      getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
          // If the system clears the fullscreen flag, for example when the bars are shown,
          // fullscreen is applied again.
          if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            applyFullscreen();
          }
        }
      });
    }

    webView.requestFocus();
    webView.loadUrl(pageUrl);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (webView != null) {
      webView.requestFocus();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus, for example after a dialog closes, reapplies the fullscreen settings.
    if (hasFocus) {
      applyFullscreen();
    }
  }

}
