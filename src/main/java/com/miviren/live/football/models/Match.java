/*
 * An immutable match record holding both team names, the score, the league and two kick strings,
 * all set once in the constructor.
 */
package com.miviren.live.football.models;

public class Match {

    /**
     * Every value is a string, so the score and kick values are kept exactly as given and are
     * never parsed as numbers.
     */
    private final String teamA, teamB, score, league, kickA, kickB;

    public Match(String teamA, String teamB, String score, String league, String kickA, String kickB) {
        this.teamA = teamA;
        this.teamB = teamB;
        this.score = score;
        this.league = league;
        this.kickA = kickA;
        this.kickB = kickB;
    }

    public String getKickA() {
        return kickA;
    }

    public String getKickB() {
        return kickB;
    }

    public String getLeague() {
        return league;
    }

    public String getScore() {
        return score;
    }

    public String getTeamA() {
        return teamA;
    }

    public String getTeamB() {
        return teamB;
    }
}
