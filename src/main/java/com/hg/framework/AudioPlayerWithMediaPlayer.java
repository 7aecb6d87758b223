/*
 * Keeps a static table from integer ids to asset file descriptors and MediaPlayer instances, so
 * callers refer to a sound only by the id that load returns. load opens the descriptor and nothing
 * more; play builds the MediaPlayer, and pause, resume, stop, setVolume and getDuration do nothing
 * until play has created one. release frees the player, closes the descriptor and removes the
 * entry.
 */
package com.hg.framework;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayerWithMediaPlayer {

	/**
	 * One entry per loaded asset; player stays null until the first play, and callbackId holds the
	 * value given to the latest play.
	 */
	public static class PlayerData {
		AssetFileDescriptor descriptor;
		MediaPlayer player;
		int id;
		long callbackId;
	}

	private static HashMap<Integer, PlayerData> players = new HashMap<Integer, PlayerData>();

	/**
	 * Pre-incremented in load, so ids start at 1 and never equal the -1 failure value load
	 * returns.
	 */
	private static int lastPlayerId = 0;

	public static float getDuration(int playerId) {
		try {
			PlayerData data = players.get(playerId);
			if (data != null && data.player != null) {
				// MediaPlayer reports milliseconds, so 2500 ms becomes 2.5f seconds; an unknown
				// id, a never-played entry or an exception all give 0.
				return data.player.getDuration() / 1000.0f;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static int load(String assetPath) {
		PlayerData newData = new PlayerData();
		// The id is consumed even when opening fails, so failed loads leave gaps in the numbering.
		newData.id = ++lastPlayerId;
		newData.descriptor = null;
		try {
			newData.descriptor = FrameworkWrapper.getActivity().getAssets()
					.openFd(assetPath);
		} catch (IOException e) {
			newData.descriptor = null;
		}
		int result = -1;
		// Only an opened descriptor is registered; a missing asset leaves the map unchanged and
		// yields -1.
		if (newData.descriptor != null) {
			players.put(newData.id, newData);
			result = newData.id;
		}
		return result;
	}

	public static void pause(int playerId) {
		try {
			PlayerData data = players.get(playerId);
			if (data != null && data.player != null) {
				data.player.pause();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each call builds a fresh MediaPlayer from the stored descriptor and releases the one an
	 * earlier call built. Volume is applied after
	 * prepare(). Returns true only if start() was reached, and false for an unknown id or any
	 * setup error.
	 */
	public static boolean play(long callbackId, int playerId, boolean looping,
			float volumeLeft, float volumeRight) {
		boolean result = false;
		PlayerData data = players.get(playerId);
		if (data != null) {
			if (data.player != null) {
				data.player.release();
			}
			data.player = new MediaPlayer();
			data.callbackId = callbackId;
			
			// The listener is created with this call's callbackId, so a replayed entry reports
			// completion under the newest id.
			MediaPlayerListener listener = new MediaPlayerListener(callbackId);
			data.player.setOnCompletionListener(listener);
			data.player.setLooping(looping);
			try {
				data.player.setDataSource(data.descriptor.getFileDescriptor(),
						data.descriptor.getStartOffset(),
						data.descriptor.getLength());
				data.player.prepare();
				data.player.setVolume(volumeLeft, volumeRight);
				data.player.start();
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static void release(int playerId) {
		PlayerData data = players.get(playerId);
		// An entry that was loaded but never played has no player, so this check skips it and its
		// map entry and descriptor stay in place.
		if (data != null && data.player != null) {
			data.player.setOnCompletionListener(null);
			data.player.setOnErrorListener(null);
			// Listeners are cleared before release so no callback reaches the framework for a
			// player being torn down.
			data.player.release();
			try {
				data.descriptor.close();
			} catch (IOException e) {
				FrameworkWrapper
						.logError("AudioPlayerWithMediaPlayer: Error closing file descriptor");
			}
			players.remove(playerId);
		}
	}

	public static void resume(int playerId) {
		try {
			PlayerData data = players.get(playerId);
			if (data != null && data.player != null) {
				data.player.start();
			}
		} catch (Exception e) {
		}
	}

	public static void setVolume(int playerId, float volumeLeft,
			float volumeRight) {
		PlayerData data = players.get(playerId);
		if (data != null && data.player != null) {
			data.player.setVolume(volumeLeft, volumeRight);
		}
	}

	public static void stop(int playerId) {
		try {
			PlayerData data = players.get(playerId);
			if (data != null && data.player != null) {
				data.player.stop();
			}
		} catch (Exception e) {
		}
	}

}
