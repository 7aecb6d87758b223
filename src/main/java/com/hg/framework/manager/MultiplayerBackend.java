package com.hg.framework.manager;

import java.util.ArrayList;

/**
 * A multiplayer backend that MultiplayerManager creates by class name, with a public
 * (String backendId, HashMap options) constructor. Its results go back through the manager's
 * fire* methods.
 */
public interface MultiplayerBackend
{
    void init();

    void dispose();

    void login();

    void logout();

    void startTurnBasedGame(boolean showAutoMatch, int minOpponents, int maxOpponents, long randomSeed, int variant);

    void checkGames();

    void requestResumableMatches();

    String getPendingMatch();

    void sendTurnData(String matchId, String participantId, byte[] data);

    void finishTurnBasedGame(String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> results);

    void leaveTurnBasedGame(String matchId);

    void cancelTurnBasedGame(String matchId);

    void requestRematch(String matchId);

    boolean canRematch(String matchId);

    MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId);

    void requestAvatar(String playerId, String imageUrl, boolean alwaysCreate);
}
