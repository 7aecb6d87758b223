package com.hg.framework.manager;

/**
 * One participant's outcome of a finished match, as the game gives it: the score is the index of
 * its MultiplayerMatchResult, the rank its place (1 for the first).
 */
public class MultiplayerParticipantResult
{
    private final String participantId;
    private final int score;
    private final int rank;

    public MultiplayerParticipantResult(String participantId, int score, int rank)
    {
        this.participantId = participantId;
        this.score = score;
        this.rank = rank;
    }

    public String getParticipantId()
    {
        return participantId;
    }

    public MultiplayerTypes.MultiplayerMatchResult getResult()
    {
        return MultiplayerTypes.MultiplayerMatchResult.values()[score];
    }

    public int getRank()
    {
        return rank;
    }
}
