/*
 * Plain record linking one match participant to a player, a team and a match, with its own local
 * and external ids. The constructor sets every field and the getters only read them. It does not
 * extend Base, so nothing here can change after construction.
 */
package pl.Bo5.model.base;

public class MatchPlayer{
    private int _id;
    private int external_id;
    private int players_id;
    private int team_id;
    private int match_id;

    public MatchPlayer(int _id, int external_id, int players_id, int team_id, int match_id) {
        this._id = _id;
        this.external_id = external_id;
        this.players_id = players_id;
        this.team_id = team_id;
        this.match_id = match_id;
    }

    public int get_id() {
        return _id;
    }

    public int getExternal_id() {
        return external_id;
    }

    public int getPlayers_id() {
        return players_id;
    }

    public int getTeam_id() {
        return team_id;
    }

    public int getMatch_id() {
        return match_id;
    }
}
