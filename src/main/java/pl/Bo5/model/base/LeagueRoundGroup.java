/*
 * Read-only record of a group in a league round: its ids, the id of its round, its name, a courts
 * string, a maximum set count and a rule id. Unlike LeagueRound it is not Serializable.
 */
package pl.Bo5.model.base;

public class LeagueRoundGroup {
    private int _id;
    private int external_id;
    private int league_rounds_id;
    private String name;
    /**
     * The constructor always overwrites this "" default, so a null argument leaves courts null.
     */
    private String courts = "";
    private int max_set;
    private int rule_id;
    public LeagueRoundGroup(int _id, int external_id, int league_rounds_id, String name, String courts, int max_set, int rule_id ) {
      this._id = _id;
        this.external_id = external_id;
        this.league_rounds_id = league_rounds_id;
        this.name = name;
        this.courts = courts;
        this.max_set = max_set;
        this.rule_id = rule_id;
    }

    public int get_id() {
        return _id;
    }

    public int getExternal_id() {
        return external_id;
    }

    public int getLeague_rounds_id() {
        return league_rounds_id;
    }

    public String getName() {
        return name;
    }

    public String getCourts() {
        return courts;
    }

    public int getMax_set() {
        return max_set;
    }

    public int getRule_id() {
        return rule_id;
    }
}
