package com.hg.framework.manager;

/**
 * The states the multiplayer backends report. Only the ordinal crosses to native code, so the
 * game indexes these in the order given here.
 */
public class MultiplayerTypes
{
    /** A match as the local player sees it. */
    public enum MultiplayerMatchStatus
    {
        MATCH_STATUS_MY_TURN,
        MATCH_STATUS_THEIR_TURN,
        MATCH_STATUS_COMPLETE,
        MATCH_STATUS_CANCELED,
        MATCH_STATUS_EXPIRED,
        MATCH_STATUS_UNKNOWN,
    }

    /** A participant of a match. */
    public enum MultiplayerParticipantState
    {
        PARTICIPANT_STATUS_NOT_INVITED_YET,
        PARTICIPANT_STATUS_INVITED,
        PARTICIPANT_STATUS_JOINED,
        PARTICIPANT_STATUS_DECLINED,
        PARTICIPANT_STATUS_LEFT,
        PARTICIPANT_STATUS_FINISHED,
        PARTICIPANT_STATUS_UNRESPONSIVE,
        PARTICIPANT_STATUS_UNKNOWN,
    }

    /** A participant's result when a match is finished; the game gives it as its index. */
    public enum MultiplayerMatchResult
    {
        MATCH_RESULT_WIN,
        MATCH_RESULT_LOSS,
        MATCH_RESULT_TIE,
        MATCH_RESULT_NONE,
    }
}
