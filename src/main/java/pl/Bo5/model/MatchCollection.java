/*
 * Indexes matches, players and teams by integer id and links pairs of players to the match they
 * share. The first addMatchPlayer call for a match id stores the match. Each later call for that
 * id records a pair key built from the first player and the new one, with the smaller id first.
 * getByPlayer rebuilds that key to find the match. Set scores are kept apart in a three-level map
 * that addMatchSet fills and getMatchSets reads per match.
 */
package pl.Bo5.model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.HashMap;

import pl.Bo5.model.base.MatchSet;
import pl.Bo5.model.base.Player;

public class MatchCollection {

    private SparseArray<pl.Bo5.model.base.Match> matchById = new SparseArray<pl.Bo5.model.base.Match>();
    /**
     * Match id to the player id passed on the first addMatchPlayer call for that match; the pair
     * keys below are built from it.
     */
    private SparseIntArray matchFirstPlayer = new SparseIntArray();
    private SparseArray<Player> playerById = new SparseArray<Player>();
    private SparseArray<pl.Bo5.model.base.Team> teamById = new SparseArray<pl.Bo5.model.base.Team>();
    /**
     * Key "a.b" with the smaller player id first, mapped to a match id. Only pairs that include a
     * match's first player are recorded, and a later match with the same pair replaces the earlier
     * one.
     */
    private HashMap<String, Integer> matchByPlayer = new HashMap<String, Integer>();
    /**
     * Match id, then match-player id, then set number, to the MatchSet.
     */
    private SparseArray<SparseArray<SparseArray<MatchSet>>> matchSets = new SparseArray<SparseArray<SparseArray<MatchSet>>>();

    /**
     * The first call for a match id stores the given object and records player_id as that match's
     * first player. Later calls for the same id add players to the stored object, so only the id
     * of a later match is used.
     */
    public void addMatchPlayer(pl.Bo5.model.base.Match match, int player_id, int match_player_id, int team_id) {
        if (matchById.indexOfKey(match.get_id()) > -1) {
            String key;
            // Orders the pair so the key does not depend on call order: first player 7 and new
            // player 3 give 7 < 3 false, so the key is "3.7".
            if (matchFirstPlayer.get(match.get_id()) < player_id) {
                key = matchFirstPlayer.get(match.get_id()) + "." + player_id;
            } else {
                key = player_id + "." + matchFirstPlayer.get(match.get_id());
            }
            matchByPlayer.put(key, match.get_id());
            // Players go into the stored object, not the one passed in, since this call only
            // brings the id.
            matchById.get(match.get_id()).addMatchPlayer(player_id, match_player_id, team_id);
        } else {
            match.addMatchPlayer(player_id, match_player_id, team_id);
            matchById.put(match.get_id(), match);
            matchFirstPlayer.put(match.get_id(), player_id);
        }
    }

    public void addPlayer(Player player) {
        playerById.put((int) player.get_id(), player);
    }

    public Player getPlayer(int id) {
        return playerById.get(id);
    }

    public void addTeam(pl.Bo5.model.base.Team team) {
        teamById.put(team.get_id(), team);
    }

    public pl.Bo5.model.base.Team getTeam(int id) {
        return teamById.get(id);
    }

    /**
     * Returns the internal map itself, so changes made by the caller affect this collection.
     */
    public SparseArray<pl.Bo5.model.base.Match> getMatches() {
        return matchById;
    }

    public pl.Bo5.model.base.Match getByPlayer(int player_id, int player2_id) {
        String key;
        // Builds the key the same way addMatchPlayer does, so getByPlayer(7, 3) and getByPlayer(3,
        // 7) both look up "3.7".
        if (player_id < player2_id) {
            key = player_id + "." + player2_id;
        } else {
            key = player2_id + "." + player_id;
        }
        // Null when no match was recorded for this pair.
        return matchByPlayer.get(key) == null ? null : matchById.get(matchByPlayer.get(key));
    }

    public void addMatchSet(int match_id, int match_player_id, int set_number, MatchSet set) {
        // Creates the per-match and per-player maps on first use; a second set with the same three
        // numbers replaces the first.
        SparseArray<SparseArray<MatchSet>> match = matchSets.get(match_id);
        if (match == null) {
            match = new SparseArray<SparseArray<MatchSet>>();
            matchSets.put(match_id, match);
        }
        SparseArray<MatchSet> player = match.get(match_player_id);
        if (player == null) {
            player = new SparseArray<MatchSet>();
            match.put(match_player_id, player);
        }
        player.put(set_number, set);
    }

    /**
     * Null when no set was added for this match id.
     */
    public SparseArray<SparseArray<MatchSet>> getMatchSets(int match_id) {
        return matchSets.get(match_id);
    }
}
