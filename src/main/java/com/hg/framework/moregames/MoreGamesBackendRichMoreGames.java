/*
 * More-games backend that opens MoreGamesActivity either on a remote page or on content unpacked
 * into a local cache folder. The constructor decides the mode from the configured platform value,
 * init registers this object for activity results and keeps the request code, and displayMoreGames
 * launches the activity with the URL and view size as extras. Each time the activity returns, or
 * when the cache is not ready yet, the cache refresh is started and the manager is told the play
 * button was pressed. init must run before displayMoreGames, otherwise the activity is started
 * with request code 0.
 */
package com.hg.framework.moregames;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityResultListener;
import com.hg.framework.PluginRegistry;
import com.hg.framework.manager.MoreGamesBackend;
import com.hg.framework.manager.MoreGamesManager;

import java.io.File;
import java.util.HashMap;

public class MoreGamesBackendRichMoreGames implements IActivityResultListener, 
        MoreGamesBackend {
    
    private final String moduleName;
    
    private final boolean debugLogs;
    
    private final String url;
    
    /**
     * True when the platform value was a full http or https URL that the activity loads directly;
     * false means url names a zip archive for the cache updater.
     */
    private final boolean loadFromUrl;
    
    private int activityRequestCode;
    
    public MoreGamesBackendRichMoreGames(String moduleName, HashMap<String, String> conf) {
        this.moduleName = moduleName;
        debugLogs = FrameworkWrapper.getBooleanProperty("moregames.debug.logs", conf, false);
        // A bare name such as android becomes the cache base URL plus android.zip, and the cache
        // path is used; an http or https value is kept as the page to load.
        String url = FrameworkWrapper.getStringProperty("moregames.platform", conf, "android");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = FrameworkWrapper.getStringProperty("moregames.cache.url", conf, "https://catalog.example/") + url + ".zip";
            loadFromUrl = false;
        } else {
            loadFromUrl = true;
        }
        this.url = url;
        
        if (this.url == null) {
            StringBuffer buf = new StringBuffer();
            buf.append("MoreGamesBackendRichMoreGames(").append(this.moduleName).append("): ctor()\n");
            buf.append("    ERROR creating the plugin");
            if (this.url == null) {
                buf.append("\n    Missing moregames url, use ")
                    .append("moregames.platform").append(" to set the url");
            }
            
            FrameworkWrapper.logError(buf.toString());
            throw new IllegalArgumentException("Failed to create MoreGamesBackend-RichMoreGames module: " + this.moduleName);
        }
    }
    
    /**
     * Does nothing in direct mode; otherwise passes the archive URL and cache folder to a
     * MoreGamesCacheUpdater and starts it, unless the app has no cache directory.
     */
    private void updateCache() {
        if (!loadFromUrl) {
        	if (debugLogs) {
                StringBuffer str = new StringBuffer();
                str.append("MoreGamesBackendRichMoreGames(): updateMoreGamesCache()\n");
                str.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(str.toString());
            }
            File cacheFolder = getCacheFolder();
            if (cacheFolder != null) {
                final MoreGamesCacheUpdater updater = new MoreGamesCacheUpdater(moduleName, debugLogs, url, cacheFolder);
                updater.start();
            }
        }
    }
    
    /**
     * The cache counts as ready only once index.html exists in the folder, the page the activity's
     * redirect opens.
     */
    private static boolean isCacheReady() {
        final File directory = getCacheFolder();
        boolean ready = false;
        if (directory != null && directory.exists()) {
            ready = (new File(directory, "index.html")).exists();
        }
        return ready;
    }
    
    /**
     * Resolves to a moregames folder in the activity's cache directory, or null when there is
     * none; nothing is created here.
     */
    private static File getCacheFolder() {
        final File cacheDir = FrameworkWrapper.getActivity().getCacheDir();
        final File result;
        if (cacheDir != null) {
            result = new File(cacheDir, "moregames");
        } else {
            result = null;
        }
        return result;
    }
    
    @Override
    public void displayMoreGames() {
        if (debugLogs) {
            StringBuffer str = new StringBuffer();
            str.append("MoreGamesBackendRichMoreGames(").append(moduleName).append("): displayMoreGames()\n");
            str.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(str.toString());
        }
        
        if (loadFromUrl || isCacheReady()) {
            String finalUrl = url;
            // The trailing slash makes the folder the base for relative names in the activity's
            // redirect page.
            if (!loadFromUrl) {
                // load from the local cache folder
                StringBuffer fileUrl = new StringBuffer("file://").append(
                        getCacheFolder()).append("/");
                finalUrl = fileUrl.toString();
            }
            DisplayMetrics metrics = FrameworkWrapper.getActivity().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            
            // From KitKat on, the content view's size replaces the display size when that view
            // exists; the activity compares these numbers to choose the landscape or portrait
            // button layout.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            	final View contentView = FrameworkWrapper.getActivity().findViewById(android.R.id.content);
                if (contentView != null) {
                	height = contentView.getHeight();
                	width = contentView.getWidth();
                }	
            }
            
            final Intent i = new Intent(FrameworkWrapper.getActivity(), MoreGamesActivity.class);
            i.putExtra("com.hg.moregames.extra.loadwithUrl", loadFromUrl);
            i.putExtra("com.hg.moregames.extra.url", finalUrl);
            i.putExtra("com.hg.moregames.extra.view.width", width);
            i.putExtra("com.hg.moregames.extra.view.height", height);
            FrameworkWrapper.getActivity().startActivityForResult(i, activityRequestCode);
        } else {
            updateCache();
            MoreGamesManager.fireOnPlayButtonClicked(moduleName);
        }
    }
    
    @Override
    public void dispose() {
        if (debugLogs) {
            StringBuffer str = new StringBuffer();
            str.append("MoreGamesBackendRichMoreGames(").append(moduleName).append("): dispose()\n");
            str.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(str.toString());
        }
    }
    
    @Override
    public void init() {
        // The returned code identifies this backend's launches in onActivityResult.
        activityRequestCode = PluginRegistry.registerActivityResultListener(this);
        
        if (debugLogs) {
            StringBuffer str = new StringBuffer();
            str.append("MoreGamesBackendRichMoreGames(").append(moduleName).append("): init()\n");
            str.append("    URL: ").append(url).append("\n");
            str.append("    Load URL: ").append(loadFromUrl ? "true" : "false").append("\n");
            str.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(str.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; any return from the activity, however it closed,
        // refreshes the cache and reports the play button.
        if (requestCode == activityRequestCode) {
            if (debugLogs) {
                StringBuffer str = new StringBuffer();
                str.append("MoreGamesBackendRichMoreGames(): onActivityResult()\n");
                str.append("    Request Code: ").append(requestCode).append("\n");
                str.append("    Result Code: ").append(resultCode).append("\n");
                str.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(str.toString());
            }
            updateCache();
            MoreGamesManager.fireOnPlayButtonClicked(moduleName);
        }
    }
    
}
