/*
 * Checks SoundBackendSoundPool's integer handles: a pool from createSoundPool loads an asset into
 * a handle that plays, and once the pool is deleted both play and loadFromAsset return -1.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.hg.android.cocos2dx.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundBackendSoundPoolTest {

  @Test
  public void playsAnEffectFromItsPoolUntilThePoolIsDeleted() {
    // Each test sets up the Application activity before any pool call.
    Robolectric.buildActivity(Application.class).setup();
    int pool = SoundBackendSoundPool.createSoundPool(4);
    int handle = SoundBackendSoundPool.loadFromAsset("beep.wav", pool);
    assertNotEquals(-1, handle);
    assertNotEquals(-1, SoundBackendSoundPool.play(pool, 1, handle, 1.0f, 0.5f));
    SoundBackendSoundPool.unload(pool, handle);

    SoundBackendSoundPool.deleteSoundPool(pool);
    assertEquals(-1, SoundBackendSoundPool.play(pool, 1, handle, 1.0f, 0.5f));
    assertEquals(-1, SoundBackendSoundPool.loadFromAsset("beep.wav", pool));
  }

  @Test
  public void aMissingAssetGivesNoHandle() {
    Robolectric.buildActivity(Application.class).setup();
    int pool = SoundBackendSoundPool.createSoundPool(1);
    // A missing asset gives -1 rather than throwing.
    assertEquals(-1, SoundBackendSoundPool.loadFromAsset("missing.wav", pool));
    SoundBackendSoundPool.deleteSoundPool(pool);
  }

}
