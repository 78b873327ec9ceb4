/*
 * Plain holder for current-game and lifetime statistics, kept both as raw millisecond or count
 * values and as preformatted strings; efficiency, solved percentage and ranking start at -1 rather
 * than 0.
 */
package com.lanvato.bridges;

public class GameStatistics {
    public long currentGameTimeMs = 0;
    public String currentGameTime = "00:00.00";
    public int currentGameMoves = 0;
    public int currentGameMoveEfficiency = -1;
    
    public long totalTimeMs = 0;
    public String totalTime = "00:00:00";
    public int totalGamesPlayed = 0;
    public int totalGamesSolved = 0;
    public int totalGamesSolvedPercentage = -1;
    
    public long fastestTimeMs = 0;
    public String fastestTime = "00:00.00";
    public long averageTimeMs = 0;
    public String averageTime = "00:00.00";
    public int longestStreak = 0;
    public int currentStreak = 0;
    public int worldRanking = -1;    
}
