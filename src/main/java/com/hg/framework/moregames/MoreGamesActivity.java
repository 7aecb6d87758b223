/*
 * Full-screen activity that shows a web page of further games beside a play button, both
 * configured through Intent extras. onCreate reads the URL and target size, sizes the button from
 * its drawable, wires button, keys and WebView, then loads either the URL directly or a redirect
 * page into cached content under it. Pressing the button, Back or a gamepad key calls finish,
 * which returns to whoever started the activity for a result. System bars are hidden again
 * whenever they reappear or the window regains focus.
 */
package com.hg.framework.moregames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hg.framework.core.R;

public class MoreGamesActivity extends Activity {
	
    private String url;
    
    /**
     * True loads url as is; false treats url as the base of local content and loads a redirect to
     * its index.html.
     */
    private boolean loadWithUrl = false;
    
    private ImageButton playButton;
    
    private void close() {
        finish();
    }
    
    /**
     * Action bar hiding needs Honeycomb and the immersive-sticky flags need KitKat; older releases
     * skip each part.
     */
    @SuppressLint("NewApi")
	private void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        	int newUiOptions = 0;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    @Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Display size is the fallback when the starter passes no width or height extras.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        
        int targetWidth = displayWidth;
        int targetHeight = displayHeight;
        
        final Intent i = getIntent();
        if (i != null) {
            url = i.getStringExtra("com.hg.moregames.extra.url");
            loadWithUrl = i.getBooleanExtra("com.hg.moregames.extra.loadwithUrl", false);
            targetWidth = i.getIntExtra("com.hg.moregames.extra.view.width", targetWidth);
            targetHeight = i.getIntExtra("com.hg.moregames.extra.view.height", targetHeight);
        }
        
        setContentView(R.layout.moregames);
        // Looks the button image up by name at runtime; if it is missing, the exception is printed
        // and the button keeps whatever background the layout gave it.
        try {
            String name = "moregames_button";
            int id = getResources().getIdentifier(name, "drawable", this.getPackageName());
            ImageButton button = (ImageButton) findViewById(R.id.playButton);
            button.setBackgroundDrawable(this.getResources().getDrawable(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        hideSystemUi();
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Fires when the bars come back; a cleared fullscreen bit means
                                // they are visible, so hide them again.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    hideSystemUi();
                                }
                            }
                        });
        }
        
        playButton = (ImageButton) findViewById(R.id.playButton);
        
        // in landscape the button fills the full height
        if (targetWidth > targetHeight)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Math.round((float) (playButton.getBackground().getIntrinsicWidth() * targetHeight)
                             / (float) playButton.getBackground().getIntrinsicHeight()), targetHeight);
            // align to the right edge
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
              
            playButton.setLayoutParams(params);
            
        }
        else
        {
            // Portrait: full target width and proportional height, e.g. a 600x200 image on a
            // 1080-wide view gets height round(200*1080/600) = 360.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    targetWidth,
                    Math.round((float) (playButton.getBackground().getIntrinsicHeight() * targetWidth)
                             / (float) playButton.getBackground().getIntrinsicWidth()));
            
            playButton.setLayoutParams(params);
        }
          
        playButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                close();
            }
        });
        
        playButton.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean ret = false;
            	// The event action is not checked, so both press and release of these keys reach
            	// close.
            	switch (keyCode) {
            	case KeyEvent.KEYCODE_BUTTON_A:
            	case KeyEvent.KEYCODE_BUTTON_B:
            	case KeyEvent.KEYCODE_BACK:
            	case KeyEvent.KEYCODE_BUTTON_C:
            	case KeyEvent.KEYCODE_BUTTON_X:
            	case KeyEvent.KEYCODE_BUTTON_Y:
            	case KeyEvent.KEYCODE_BUTTON_Z:
            	case KeyEvent.KEYCODE_BUTTON_SELECT:
            	case KeyEvent.KEYCODE_BUTTON_START:
            		close();
            		ret = true;
            		break;
            	}
            	return ret;
            }
        });
        
        // setup webview
        final WebView webView = (WebView) findViewById(R.id.webView);
        
        //javascript stuff
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MoreGamesActivity.this, description, Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                
                // Returning false lets the WebView load the URL itself, which keeps the redirect
                // to the cached index.html inside the page.
                if (url != null && url.startsWith("file://")) {
                    // never intercept file urls that are mapped to a local file
                    ret = false;
                } else {
                    // Other links leave the app for whatever handles ACTION_VIEW; NEW_TASK starts
                    // it as a separate task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        ret = true;
                    } catch (ActivityNotFoundException e) {
                        // when a market url fails, fall back to the http url
                        if (url != null && url.startsWith("market://")) {
                            // If no app takes market links, the same address is retried over http;
                            // if that fails too, ret stays false and the WebView keeps handling
                            // the request.
                            url = url.replace("market://", "http://");
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                                ret = true;
                            } catch (ActivityNotFoundException anfe) {

                            }
                        }
                    }
                }

                return ret;
            }
        });
        
        webView.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean ret = false;
            	// Only Back closes from inside the page; other keys return false and go on to the
            	// WebView's own handling.
            	switch (keyCode) {
            	case KeyEvent.KEYCODE_BACK:
            		close();
            		ret = true;
            		break;
            	}
            	return ret;
            }
        });

        if (loadWithUrl) {
        	webView.loadUrl(url);
        } else {
        	String addQueryStr = "index.html?source=" + getPackageName();
            String str = "<html><head><meta http-equiv=\"refresh\" content=\"0 ; URL="+addQueryStr+"\"></head><body style=\"background-image: url('back.gif');\"></body></html>";
            webView.loadDataWithBaseURL(url, str, "text/html", "UTF-8", null);
        }
        webView.setBackgroundColor(0xff7b7b7e);
        
        // Links the two views for directional focus so a d-pad or gamepad can move between them;
        // the button starts focused.
        webView.setNextFocusLeftId(R.id.playButton);
        playButton.setNextFocusRightId(R.id.webView);
        
        playButton.requestFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Restores button focus whenever the activity comes back to the foreground.
        if (playButton != null) {
        	playButton.requestFocus();
        }
	}
	
    @Override
    public void onWindowFocusChanged(boolean focus) {
    	super.onWindowFocusChanged(focus);
    	
        // Re-hides system bars whenever the window gains focus; losing focus does nothing.
        if (focus) {
        	hideSystemUi();
        }
    }
    
}
