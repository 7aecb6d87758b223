/*
 * Holds one achievement's fixed id, name and type alongside public progress counters; clear resets
 * only pendingSteps to -1 and unlocked to false.
 */
package com.hg.framework.manager;

public class SocialGamingAchievement
{

    public enum AchievementType
    {
        DEFAULT,
        INCREMENTAL;
    }

    public final String achievementId;
    public final String name;
    public final AchievementType type;

    public boolean unlocked;
    public int pendingSteps;
    public int totalSteps;
    public int unlockedSteps;
    public int currentSteps;

    /**
     * totalSteps is set before clear runs; unlockedSteps and currentSteps keep Java's default of
     * 0.
     */
    public SocialGamingAchievement(String achievementId, String name, AchievementType type, int steps)
    {
        this.achievementId = achievementId;
        this.name = name;
        this.type = type;
        totalSteps = steps;
        clear();
    }

    public void clear()
    {
        // totalSteps, unlockedSteps and currentSteps are left untouched by clear.
        pendingSteps = -1;
        unlocked = false;
    }
}
