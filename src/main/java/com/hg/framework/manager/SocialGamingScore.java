package com.hg.framework.manager;

/**
 * One entry of a leaderboard: the player and the score's value.
 */
public class SocialGamingScore {

	/**
	 * Whose scores a leaderboard shows. Received from the native side by ordinal.
	 */
	public enum Context {
		Global, Friends, UserOnly
	}

	/**
	 * The time span of a leaderboard's scores. Received from the native side by ordinal.
	 */
	public enum Timescope {
		Day, Week, AllTime
	}

	public final String playerId;
	public final String playerName;
	public final long value;

	public SocialGamingScore(String playerId, String playerName, long value) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.value = value;
	}
}
