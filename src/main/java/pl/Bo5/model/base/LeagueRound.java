/*
 * Serializable record for a league round: its local and external ids, the names of the round,
 * season and league, and ranking, status, sort and type values. The constructor sets every field,
 * and the getters only read them. It does not extend Base, so its ids have no setters.
 */
package pl.Bo5.model.base;

import java.io.Serializable;

public class LeagueRound implements Serializable{
    private static final long serialVersionUID = 10005L;
    private int _id;
    private int external_league_round_id;
    private String name;
    private String league_season_name;
    private String league_name;
    private int type;
    private int count_to_ranking;
    private int status;
    private String players_sort;
    /**
     * type is the last argument, after players_sort, unlike the field order; callers must pass the
     * arguments in this order.
     */
    public LeagueRound(int _id, int external_league_round_id, String name, String league_season_name, String league_name, int count_to_ranking, int status, String players_sort, int type ) {
      this._id = _id;
        this.external_league_round_id = external_league_round_id;
        this.name = name;
        this.league_season_name = league_season_name;
        this.league_name = league_name;
	this.count_to_ranking = count_to_ranking;
	this.status = status;
	this.players_sort = players_sort;
      this.type = type;
    }

    public int get_id() {
        return _id;
    }

    public int getExternal_league_round_id() {
        return external_league_round_id;
    }

    public String getName() {
        return name;
    }

    public String getLeague_season_name() {
        return league_season_name;
    }

    public String getLeague_name() {
        return league_name;
    }

    public int getCount_to_ranking() {
        return count_to_ranking;
    }

    public int getStatus() {
        return status;
    }

    public String getPlayers_sort() {
        return players_sort;
    }

    public int getType() {
        return type;
    }
}
