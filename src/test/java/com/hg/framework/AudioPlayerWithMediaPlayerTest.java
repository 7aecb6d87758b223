/*
 * Tests AudioPlayerWithMediaPlayer's static, id-based API against Robolectric's MediaPlayer
 * shadow. setUp clears Engine, gives every media source a 250 ms length, and keeps each player's
 * shadow in creation order so tests can check its volume and state. Playback time moves on only
 * when idleFor advances the main looper. A finished track shows up in Engine.calls as "completion
 * <id>" through the listener shadow.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerWithMediaPlayerTest {

  /**
   * This list is filled by the create listener, so index 0 is the first player the class makes.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() {
    Engine.reset();
    // The host plays no sound: it is told the asset's length (beep.wav, 2000 samples at 8 kHz).
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    Robolectric.buildActivity(Application.class).setup();
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void playsATrackAndTellsTheEngineWhenItEnds() {
    int id = AudioPlayerWithMediaPlayer.load("beep.wav");
    // 42 is the id that comes back in the completion. play returns true when playback starts.
    assertTrue(AudioPlayerWithMediaPlayer.play(42, id, false, 1.0f, 1.0f));
    // The duration is given in seconds: 250 ms becomes 0.25.
    assertEquals(0.25f, AudioPlayerWithMediaPlayer.getDuration(id), 0);
    AudioPlayerWithMediaPlayer.setVolume(id, 0.5f, 0.25f);
    // The second volume argument is the right channel.
    assertEquals(0.25f, players.get(0).getRightVolume(), 0);

    idleFor(100);
    AudioPlayerWithMediaPlayer.pause(id);
    idleFor(1000);
    assertEquals(List.of(), Engine.calls);
    AudioPlayerWithMediaPlayer.resume(id);
    // The track played 100 ms before the pause, and the 1000 ms while paused did not count.
    // Another 150 ms brings the total to 250, so the completion fires now.
    idleFor(150);
    assertEquals(List.of("completion 42"), Engine.calls);

    AudioPlayerWithMediaPlayer.stop(id);
    assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
    AudioPlayerWithMediaPlayer.release(id);
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    // Once the player is released, play on the same id returns false.
    assertFalse(AudioPlayerWithMediaPlayer.play(43, id, false, 1.0f, 1.0f));
  }

  @Test
  public void aMissingAssetGivesNoPlayerAndAReplacedOrReleasedPlayerNoCompletion() {
    // An asset that cannot be opened gives -1 instead of an id.
    assertEquals(-1, AudioPlayerWithMediaPlayer.load("missing.wav"));

    int id = AudioPlayerWithMediaPlayer.load("beep.wav");
    assertTrue(AudioPlayerWithMediaPlayer.play(6, id, false, 1.0f, 1.0f));
    // A second play on the same id releases the first player (END). Nothing completes before the
    // release, so Engine.calls stays empty.
    assertTrue(AudioPlayerWithMediaPlayer.play(7, id, false, 1.0f, 1.0f));
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    idleFor(100);
    AudioPlayerWithMediaPlayer.release(id);
    idleFor(1000);
    assertEquals(List.of(), Engine.calls);
  }

}
