/*
 * Robolectric tests drive the rich more-games backend through MoreGamesManager against a
 * LocalServer: they create, init, display and dispose it, check the intent and layout of
 * MoreGamesActivity and how its WebViewClient routes links, and check how MoreGamesCacheUpdater
 * fills or keeps the catalog cache on disk. Every test registers the backend as module "more"
 * under HANDLE, and reads the engine callbacks back through callbacks(). The main looper is idled
 * after calls that post work, while background downloads are polled from disk until a deadline.
 */
package com.hg.framework.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.LocalServer;
import com.hg.framework.core.R;
import com.hg.framework.manager.MoreGamesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesBackendRichMoreGamesTest {

  /**
   * Handle given to MoreGamesManager.configure; callbacks() lists only the engine callbacks
   * recorded for it.
   */
  private static final int HANDLE = 11;
  /**
   * Backend class name passed to create; an unknown class name makes create return false, as the
   * first test checks.
   */
  private static final String RICH = "com.hg.framework.moregames.MoreGamesBackendRichMoreGames";

  private LocalServer server;
  private String base;
  /** What the server answers for a .zip: its status and body. */
  private volatile int zipStatus = 200;
  /**
   * Volatile because the server reads it on its own thread while a test swaps it between
   * downloads; null until a test sets it.
   */
  private volatile byte[] zipBody;
  private Application app;
  private File cache;

  @Before
  public void setUp() throws IOException {
    // Reset first so the callback strings and log counts asserted below come from this test alone.
    Engine.reset();
    // The reply is chosen per request, so a test can change zipStatus and zipBody between
    // downloads; any path ending in .zip gets them, and every other path gets 200 with a small
    // HTML page.
    server = new LocalServer(uri -> uri.getPath().endsWith(".zip") ? new LocalServer.Reply(zipStatus, zipBody)
        : new LocalServer.Reply(200, "<html>games</html>".getBytes(StandardCharsets.UTF_8)));
    // Trailing slash lets tests append names directly, e.g. base + "page.html".
    base = server.base + "/";
    app = Robolectric.buildActivity(Application.class).setup().get();
    cache = new File(app.getCacheDir(), "moregames");
    MoreGamesManager.configure(HANDLE);
  }

  @After
  public void tearDown() {
    // Disposing and then idling lets posted work finish before the server stops.
    MoreGamesManager.dispose("more");
    idle();
    server.stop();
  }

  /**
   * Runs every task queued on the main looper, which displayMoreGames and the result handling need
   * before their effects can be checked.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the last key,
   * and no arguments give an empty map.
   */
  private static HashMap<String, String> props(String... pairs) {
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /**
   * Entry names and texts alternate; the try-with-resources close writes the zip's central
   * directory before the bytes are taken.
   */
  private static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  private static String read(File file) throws IOException {
    // A missing file reads as null, so awaitIndex can poll before the updater has written
    // index.html.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
  }

  /** Waits for the background updater to leave the index page with the given text. */
  private void awaitIndex(String text) throws Exception {
    // Polls every 20 ms for up to 20 s; the final assert then reports the actual content if the
    // deadline passed.
    long deadline = System.currentTimeMillis() + 20000;
    while (!text.equals(read(new File(cache, "index.html"))) && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertEquals(text, read(new File(cache, "index.html")));
  }

  private String callbacks() {
    StringBuilder found = new StringBuilder();
    // Each callback becomes "method module;", e.g. method 0 for module more gives "0 more;"; no
    // callbacks give "".
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      found.append(callback.method).append(' ').append(callback.module).append(';');
    }
    return found.toString();
  }

  private IntentForResult display() {
    MoreGamesManager.displayMoreGames("more");
    idle();
    // Null when nothing was started, which the tests use for a disposed backend or a cache that is
    // not ready.
    return shadowOf(app).getNextStartedActivityForResult();
  }

  @Test
  public void createsInitsAndDisposesTheBackend() {
    assertFalse(MoreGamesManager.create("more", "com.hg.framework.moregames.NoSuchBackend", props()));
    assertTrue(MoreGamesManager.create("more", RICH, props("moregames.platform", "https://127.0.0.1/page.html")));
    MoreGamesManager.init("more");
    IntentForResult started = display();
    assertEquals(MoreGamesActivity.class.getName(), started.intent.getComponent().getClassName());
    // With moregames.platform set, its URL goes to the activity to be loaded directly.
    assertEquals("https://127.0.0.1/page.html", started.intent.getStringExtra("com.hg.moregames.extra.url"));
    assertTrue(started.intent.getBooleanExtra("com.hg.moregames.extra.loadwithUrl", false));

    // The activity's result comes back to the backend under the request code that init registered.
    shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("0 more;", callbacks());

    MoreGamesManager.dispose("more");
    idle();
    // After dispose, displaying starts nothing and adds no callback.
    assertNull(display());
    assertEquals("0 more;", callbacks());
  }

  @Test
  public void remotePageClosesByButtonBackOrGamepadKey() {
    MoreGamesManager.create("more", RICH, props("moregames.platform", base + "page.html"));
    MoreGamesManager.init("more");
    IntentForResult started = display();

    // Null stands for a tap on the button; the other two close it by back key and by gamepad
    // start.
    List<KeyEvent> keys = Arrays.asList(null, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK),
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
    for (KeyEvent key : keys) {
      // A fresh activity for each way of closing, all built from the same intent.
      MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class, started.intent).setup().get();
      WebView webView = activity.findViewById(R.id.webView);
      View button = activity.findViewById(R.id.playButton);
      assertEquals(base + "page.html", shadowOf(webView).getLastLoadedUrl());
      // Portrait: the close button spans the width, its height from the placeholder's 8:1 aspect.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
      assertEquals(started.intent.getIntExtra("com.hg.moregames.extra.view.width", -1), params.width);
      // E.g. a width of 1080 gives round(1080 / 8f) = 135.
      assertEquals(Math.round(params.width / 8f), params.height);

      // An unrelated key is not consumed and does not close the activity.
      assertFalse(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
      assertFalse(activity.isFinishing());
      if (key == null) {
        button.performClick();
      } else {
        assertTrue(button.dispatchKeyEvent(key));
      }
      assertTrue(activity.isFinishing());
    }
    // Finishing alone raises no callback; it comes only once the result reaches the backend.
    assertEquals("", callbacks());
    shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("0 more;", callbacks());

    // Landscape: the button fills the height at the right edge.
    Intent landscape = new Intent(started.intent).putExtra("com.hg.moregames.extra.view.width", 1280)
        .putExtra("com.hg.moregames.extra.view.height", 720);
    // Qualifiers must change before the activity is built so its layout sees landscape.
    RuntimeEnvironment.setQualifiers("+land");
    View button = Robolectric.buildActivity(MoreGamesActivity.class, landscape).setup().get().findViewById(R.id.playButton);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
    assertEquals(720, params.height);
    // 720 / 8 = 90: the same 8:1 ratio, turned on its side.
    assertEquals(90, params.width);
    assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
  }

  @Test
  public void cachedCatalogShowsOnceReadyAndIsRefreshedOnClose() throws Exception {
    // The archive holds index.html and a nested img/back.gif.
    zipBody = zip("index.html", "v1", "img/back.gif", "gif");
    // No platform URL here, so the backend shows the cached catalog fetched from
    // moregames.cache.url.
    MoreGamesManager.create("more", RICH, props("moregames.cache.url", base, "moregames.debug.logs", "true"));
    MoreGamesManager.init("more");

    // Files without index.html are no ready cache: the updater starts and the callback fires at once.
    cache.mkdirs();
    // A stray file without index.html.
    new File(cache, "back.gif").createNewFile();
    assertNull(display());
    assertEquals("0 more;", callbacks());
    awaitIndex("v1");
    assertEquals("gif", read(new File(cache, "img/back.gif")));
    // The stray file is gone once the update has run, so the catalog replaces the folder's old
    // contents.
    assertFalse(new File(cache, "back.gif").exists());

    IntentForResult started = display();
    // The cached catalog opens from the cache folder's file URL.
    assertEquals("file://" + cache + "/", started.intent.getStringExtra("com.hg.moregames.extra.url"));
    MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class, started.intent).setup().get();
    WebView webView = activity.findViewById(R.id.webView);
    assertEquals("file://" + cache + "/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    // The loaded data redirects to index.html with a source query rather than loading the file by
    // URL.
    assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("URL=index.html?source=com.hg.framework.core"));

    // Served before the close, so the refresh that closing triggers fetches v2.
    zipBody = zip("index.html", "v2");
    shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    // The second callback comes from this close.
    assertEquals("0 more;0 more;", callbacks());
    awaitIndex("v2");
  }

  @Test
  public void linksOpenOutsideAndMarketFallsBackToHttp() {
    MoreGamesManager.create("more", RICH, props("moregames.platform", base + "page.html"));
    MoreGamesManager.init("more");
    MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class, display().intent).setup().get();
    // Drops any start recorded during setup so later reads see only link launches.
    shadowOf(activity).getNextStartedActivity();
    WebView webView = activity.findViewById(R.id.webView);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // With this on, startActivity fails when nothing resolves the intent, so unresolved links stay
    // in the WebView; finally switches it back off.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    try {
      // Local file URLs are never handed to another app.
      assertFalse(client.shouldOverrideUrlLoading(webView, "file:///data/index.html"));
      // Nothing handles the link, nor its http form: the WebView loads it itself.
      assertFalse(client.shouldOverrideUrlLoading(webView, "market://details?id=game"));
      assertNull(shadowOf(activity).getNextStartedActivity());

      ResolveInfo browser = new ResolveInfo();
      browser.activityInfo = new ActivityInfo();
      browser.activityInfo.packageName = "browser";
      browser.activityInfo.name = "Browser";
      for (String url : new String[] {base + "game", "http://details?id=game"}) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
      }
      assertTrue(client.shouldOverrideUrlLoading(webView, base + "game"));
      assertEquals(Uri.parse(base + "game"), shadowOf(activity).getNextStartedActivity().getData());
      assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=game"));
      assertEquals(Uri.parse("http://details?id=game"), shadowOf(activity).getNextStartedActivity().getData());
    } finally {
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }
  }

  @Test
  public void brokenOrMissingDownloadLeavesTheOldCache() throws Exception {
    // An existing cache whose index.html holds "old".
    cache.mkdirs();
    Files.write(new File(cache, "index.html").toPath(), "old".getBytes(StandardCharsets.UTF_8));
    byte[] whole = zip("index.html", "new", "a.html", "a");
    // Three failures: a 404 with a whole body, a body cut 30 bytes short, and a complete archive
    // with no index.html.
    Object[][] downloads = {
        {404, whole}, {200, Arrays.copyOf(whole, whole.length - 30)}, {200, zip("a.html", "a")}};
    for (Object[] download : downloads) {
      zipStatus = (Integer) download[0];
      zipBody = (byte[]) download[1];
      // Run directly; join makes the checks wait until the updater has ended.
      MoreGamesCacheUpdater updater = new MoreGamesCacheUpdater("more", false, base + "android.zip", cache);
      updater.start();
      updater.join();
      // After each failure the cache holds only the old index.html, with no new file added.
      assertEquals(Arrays.asList("index.html"), Arrays.asList(cache.list()));
      assertEquals("old", read(new File(cache, "index.html")));
      // No other files are left in the app cache dir next to moregames.
      assertEquals(Arrays.asList("moregames"), Arrays.asList(app.getCacheDir().list()));
    }
    // One debug log line per failed download, three in all.
    assertEquals(3, Engine.callsStartingWith("log 4 MoreGamesCacheUpdater(more)").size());
  }

}
