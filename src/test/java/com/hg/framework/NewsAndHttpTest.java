/*
 * Drives FrameworkWrapper's news count check, news page and HTTP GET against a LocalServer whose
 * handler answers from REPLIES and records each request's query in lastQuery. Each test starts
 * from a cleared Engine, a fresh server and a set-up Application activity, and the server is
 * stopped afterwards. Background requests report through Engine callbacks under HANDLE, so tests
 * wait with awaitAnswers until the expected number has arrived before reading answers() or the raw
 * callbacks.
 */
package com.hg.framework;

import static com.hg.framework.FrameworkWrapperTest.HANDLE;
import static com.hg.framework.FrameworkWrapperTest.answers;
import static com.hg.framework.FrameworkWrapperTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsAndHttpTest {

  /** What the local server answers on each path; any other path is a 404. */
  private static final Map<String, String> REPLIES = Map.of(
      "/news", "{\n \"news\": \"3\",\n \"updates\":\"12\"\n}",
      "/unquoted", "{\"news\":3,\"updates\":\"2\"}",
      "/long", "{\"news\":\"5\",\"updates\":\"1\",\"text\":\"" + "x".repeat(240) + "\"}",
      "/huge", "{\"news\":\"4\",\"updates\":\"99999999999\"}");

  private LocalServer server;
  private String base;
  /**
   * Written by the server's handler and read by the test thread after awaitAnswers, hence
   * volatile.
   */
  private volatile String lastQuery;
  private Application app;

  @Before
  public void start() throws Exception {
    // Clears callbacks left by earlier tests, since awaitAnswers and answers() count everything
    // recorded under HANDLE.
    Engine.reset();
    server = new LocalServer(uri -> {
      lastQuery = uri.getQuery();
      String reply = REPLIES.get(uri.getPath());
      // A null result leaves the path to the server's 404, whose body the HTTP test reads as "not
      // here".
      return reply == null ? null : new LocalServer.Reply(200, reply.getBytes(StandardCharsets.UTF_8));
    });
    base = server.base;
    app = Robolectric.buildActivity(Application.class).setup().get();
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Waits, at most ten seconds, for the background requests to answer. */
  private static void awaitAnswers(int count) throws InterruptedException {
    // Polls up to 200 times at 50 ms and stops as soon as enough callbacks exist; the assertion
    // below also fails if more arrived than expected.
    for (int i = 0; i < 200 && Engine.callbacksFor(HANDLE).size() < count; i++) {
      Thread.sleep(50);
    }
    assertEquals(count, Engine.callbacksFor(HANDLE).size());
  }

  @Test
  public void newsCountsComeFromTheNewsServer() throws Exception {
    FrameworkWrapper.startup();
    SharedPreferences data = app.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
    String since = data.getString("framework.news.lastviewed", null);
    // startup stores the lastviewed value, kept in since, and version 1.0; both reappear in the
    // news query below.
    assertEquals("1.0", data.getString("framework.news.lastviewed.version", null));

    FrameworkWrapper.checkNewsItems(HANDLE, 3, "android", base + "/news");
    awaitAnswers(1);
    // Both counts come from the quoted "3" and "12" in the /news reply, joined as news,updates.
    assertEquals(List.of("3,12"), answers());
    // The query's fields must appear in this order, with since equal to the stored lastviewed
    // value.
    assertTrue(lastQuery.startsWith("webview&platform=android&lang=en_US&app=com.hg.framework.core&version=1.0&since=" + since));
    assertTrue(lastQuery.endsWith("&itemCount"));
  }

  @Test
  public void newsCountsNeedQuotedDecimalsAShortReplyAndASuccessfulRequest() throws Exception {
    // /unquoted gives news as a bare 3, which counts as 0 while its quoted "2" survives; /long is
    // over 240 characters; /huge has an 11-digit updates count, beyond an int; /missing is a 404.
    // Only the first yields anything non-zero.
    for (String path : new String[] { "/unquoted", "/long", "/huge", "/missing" }) {
      FrameworkWrapper.checkNewsItems(HANDLE, 3, "android", base + path);
    }
    awaitAnswers(4);
    assertEquals(List.of("0,2", "0,0", "0,0", "0,0"), answers());
  }

  /** Robolectric's WebView has no engine to hand keys to its listener, so the test hands them. */
  @Test
  public void newsPageShowsTheSiteAndAnswersOncePerClose() {
    SharedPreferences data = app.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
    data.edit().putString("framework.news.lastviewed", "5").commit();
    // Showing the page replaces the stored lastviewed value, seeded here with 5.
    FrameworkWrapper.showNewsPage(HANDLE, 4, "android", base + "/page");
    assertNotEquals("5", data.getString("framework.news.lastviewed", null));

    Intent intent = shadowOf(app).getNextStartedActivity();
    NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
    ViewGroup content = page.findViewById(android.R.id.content);
    // The WebView sits one layout level below the activity's content view.
    WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    assertEquals(FrameworkWrapper.getNewsPageUrl(base + "/page", "android"), shadowOf(web).getLastLoadedUrl());

    // Read through View's private fields, since the listener has no public getter.
    View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
    // Key down on BACK is consumed without an answer; only key up finishes the page and answers
    // once, with an empty string.
    assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(List.of(), answers());
    assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertTrue(page.isFinishing());
    assertEquals(List.of(""), answers());

    // A second page from the same intent adds its answers to the one already recorded, so the
    // counts below are cumulative.
    page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
    web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // Any URL other than the close action is kept from the page and, once the main looper runs,
    // opened in an alert dialog's own WebView, with no answer to the game.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/other"));
    idle();
    WebView shown = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals("http://127.0.0.1/other", shadowOf(shown).getLastLoadedUrl());
    assertEquals(1, answers().size());
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action://close"));
    assertTrue(page.isFinishing());
    assertEquals(2, answers().size());
  }

  @Test
  public void httpGetAnswersTheStatusAndBodyOrZeroOnFailure() throws Exception {
    FrameworkWrapper.httpGetRequest(HANDLE, 6, base + "/news");
    FrameworkWrapper.httpGetRequest(HANDLE, 6, base + "/missing");
    // Port 0 can't be connected to, so this request fails and answers status 0 with no data.
    FrameworkWrapper.httpGetRequest(HANDLE, 6, "http://127.0.0.1:0/news");
    awaitAnswers(3);
    List<Engine.Callback> received = Engine.callbacksFor(HANDLE);
    assertArrayEquals(new String[] { "200" }, received.get(0).args);
    assertArrayEquals(REPLIES.get("/news").getBytes(StandardCharsets.UTF_8), received.get(0).data);
    assertArrayEquals(new String[] { "404" }, received.get(1).args);
    assertEquals("not here", new String(received.get(1).data, StandardCharsets.UTF_8));
    assertArrayEquals(new String[] { "0" }, received.get(2).args);
    assertNull(received.get(2).data);
  }

}
