package com.hg.framework;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.io.IOException;

public class SoundBackendSoundPool {

  /**
   * Pool ids start at 1, so 0 never names a pool.
   */
  private static int nextPoolId = 0;
  private static SparseArray<SoundPool> soundPools = new SparseArray<SoundPool>();

  public static int createSoundPool(int maxStreams) {
    soundPools.put(++nextPoolId, new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0));
    return nextPoolId;
  }

  public static void deleteSoundPool(int poolId) {
    SoundPool pool = soundPools.get(poolId);
    if (pool != null) {
      pool.release();
      soundPools.delete(poolId);
    }
  }

  public static int loadFromAsset(String name, int poolId) {
    SoundPool pool = soundPools.get(poolId);
    // Returns -1 when the pool id is unknown or the asset cannot be opened. The pool keeps its own
    // copy of the descriptor, so this one is closed after the load.
    if (pool == null) {
      return -1;
    }
    try (AssetFileDescriptor descriptor = FrameworkWrapper.getActivity().getAssets().openFd(name)) {
      return pool.load(descriptor, 1);
    } catch (IOException ex) {
      return -1;
    }
  }

  public static int play(int poolId, int priority, int handle, float leftVolume, float rightVolume) {
    SoundPool pool = soundPools.get(poolId);
    // Passing a loop of 0 plays the sound once, and a rate of 1.0f plays it at normal speed.
    // Returns -1 for an unknown pool.
    return (pool != null) ? pool.play(handle, leftVolume, rightVolume, priority, 0, 1.0f) : -1;
  }

  public static void unload(int poolId, int handle) {
    SoundPool pool = soundPools.get(poolId);
    if (pool != null) {
      pool.unload(handle);
    }
  }

}
