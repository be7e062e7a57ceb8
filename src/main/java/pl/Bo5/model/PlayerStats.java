/*
 * Mutable counters for one player's results, each starting at zero.
 */
package pl.Bo5.model;

public class PlayerStats{
    public int matchWon = 0;
    public int setsWon = 0;
    public int setsLost = 0;
    public int pointsWon = 0;
    public int pointsLost = 0;
    public int place = 0;
}
