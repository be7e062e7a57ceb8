/*
 * Holds one match's state and players. It can be turned into JSON or into Java serialization.
 * addMatchPlayer fills the player maps: match-player id to player, player to team, teams in the
 * order they first appear, and each team's players in the order they arrive. The getters read
 * these maps by key or by position. The maps are transient and are written and read by hand in
 * writeObject and readObject. toJSON sends only the ids, status, times, description and, when one
 * is set, the court's external id.
 */
package pl.Bo5.model.base;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.model.data.DateFormat;

public class Match extends Base{
    private static final long serialVersionUID = -3849125086748856316L;
    private int league_round_groups_id;
    private int discipline_id;
    /**
     * Meant to hold one of the STATUS_ codes below; setStatus does not check the value.
     */
    private int status;
    public static int STATUS_PLANNED = 0;
    public static int STATUS_WARMUP = 7;
    public static int STATUS_DURING = 1;
    public static int STATUS_BETWEEN_SETS = 2;
    public static int STATUS_FINISHED = 100;
    private int current_set;
    private int current_set_ordinal_number;
    private int court_id;
    private Date start;
    private Date end;

    private int duration;
    private int rule_id;
    private int fight_for_place;
    private int fight_for_place_max;
    private String category;
    private String comments;
    private int racket;
    private String type;

    private int court_external_id;

    private String description = "";
    /**
     * Match-player id to player id, with keys kept in ascending order.
     */
    private transient SparseIntArray matchPlayers = new SparseIntArray();
    /**
     * Player id to team id, filled only for team ids above 0.
     */
    private transient SparseIntArray playerTeam = new SparseIntArray();
    /**
     * Set to true by the first player added with a team id above 0, and never reset.
     */
    private Boolean isTeam                      = false;
    /**
     * Changed only through setIsTeamMatch, independently of isTeam.
     */
    private Boolean isTeamMatch                 = false;
    /**
     * Team position 0, 1, ... to team id, in the order the teams first appear.
     */
    private transient SparseIntArray playersTeams = new SparseIntArray();
    /**
     * Team position to that team's players, keyed 0, 1, ... in the order they were added.
     */
    private transient SparseArray<SparseIntArray> playerIdsByTeamIndex = new SparseArray<>();

    /**
     * Leaves the court, dates, type and description defaults as they are, so type is null and
     * isDebel returns false.
     */
    public Match(int _id, int external_id, int league_round_groups_id, int discipline_id, int status, int current_set, int current_set_ordinal_number, int rule_id) {
        this._id = _id;
        this.external_id = external_id;
        this.league_round_groups_id = league_round_groups_id;
        this.discipline_id = discipline_id;
        this.status = status;
        this.current_set = current_set;
        this.current_set_ordinal_number = current_set_ordinal_number;
        this.rule_id = rule_id;
    }

    /**
     * A null start or end stays null; other strings are parsed by DateFormat.toDate.
     */
    public Match(int _id, int external_id, int league_round_groups_id, int discipline_id, int status, int current_set, int current_set_ordinal_number, int court_id, String start, String end, int duration, int rule_id, int fight_for_place, int fight_for_place_max, String category, String comments, int racket, String type, String desc) {
        this._id = _id;
        this.external_id = external_id;
        this.league_round_groups_id = league_round_groups_id;
        this.discipline_id = discipline_id;
        this.status = status;
        this.current_set = current_set;
        this.current_set_ordinal_number = current_set_ordinal_number;
        this.court_id = court_id;
        if(start != null){
            this.start = DateFormat.toDate(start);
        }
        if(end != null){
            this.end = DateFormat.toDate(end);
        }
        this.duration = duration;
        this.rule_id = rule_id;
        this.fight_for_place = fight_for_place;
        this.fight_for_place_max = fight_for_place_max;
        this.category = category;
        this.comments = comments;
        this.racket = racket;
        this.type = type;
        this.description = desc;
    }

  public void addMatchPlayer(int player_id, int match_player_id, int team_id) {
    // A repeated match-player id replaces the player stored for it.
    matchPlayers.put(match_player_id, player_id);

    // A team id of 0 or less records the player only in matchPlayers.
    if(team_id > 0){
        playerTeam.put(player_id, team_id);
        isTeam = true;
        // Appends only unseen teams: teams 12, 40, 12 give {0:12, 1:40}.
        if(playersTeams.indexOfValue(team_id)<0){
            playersTeams.put(playersTeams.size(), team_id);
        }
        // indexOfValue returns the position in the array, which equals the team's key because keys
        // were added as 0, 1, ... in order.
        if(playerIdsByTeamIndex.get(playersTeams.indexOfValue(team_id)) == null){
            playerIdsByTeamIndex.put(playersTeams.indexOfValue(team_id), new SparseIntArray());
        }
        // Appends the player to the next slot of its team. Players 5 (team 12), 8 (team 40) and 9
        // (team 12) give team 0 {0:5, 1:9} and team 1 {0:8}. The same player added twice takes two
        // slots.
        playerIdsByTeamIndex.get(playersTeams.indexOfValue(team_id)).put(playerIdsByTeamIndex.get(playersTeams.indexOfValue(team_id)).size(), player_id);
    }
  }
  
  public Boolean isDebel() {
    // True only for type "D" or "M"; null and other values give false.
    return(((type != null) && ((type.compareTo("D") == 0) || (type.compareTo("M") == 0)))?true:false);
  }
  
  public boolean isTeam(){
      return isTeam;
  }

  public boolean isTeamMatch(){
      return isTeamMatch;
  }

  public void setIsTeamMatch(boolean v){
      isTeamMatch = v;
  }

  public int getMatchPlayer(int match_player_id) {
    // SparseIntArray.get returns 0 for an unknown key, so 0 means no such match player; the same
    // holds for getPlayerTeam.
    return matchPlayers.get(match_player_id);
  }

  public int getPlayerTeam(int player_id) {
      return playerTeam.get(player_id);
  }

  public int getMatchPlayerByIndex(int index){
    // Walks the players sorted by match-player id; index must be below the number of players
    // added.
    return matchPlayers.keyAt(index);
  }

  public int getPlayerByIndex(int index){
    return matchPlayers.valueAt(index);
  }

  public int getMaxPlayersInTeams(){
      // Counts only team positions 0 and 1: sizes 2 and 3 give 3, and no teams give 0.
      int r = 0;
      if(playerIdsByTeamIndex.get(0) != null){
          r = Math.max(r, playerIdsByTeamIndex.get(0).size());
      }
      if(playerIdsByTeamIndex.get(1) != null){
          r = Math.max(r, playerIdsByTeamIndex.get(1).size());
      }

      return r;

  }

  public int getPlayerByTeamIndexAndIndex(int team, int index){
      // valueAt(team) works on position, which matches the team index because the keys run 0, 1,
      // ... Returns 0 when index is past the end of that team's list.
      return (playerIdsByTeamIndex.valueAt(team) != null && playerIdsByTeamIndex.valueAt(team).size()>index ? playerIdsByTeamIndex.valueAt(team).valueAt(index) : 0);
  }

    public int getLeague_round_groups_id() {
        return league_round_groups_id;
    }

    public int getDiscipline_id() {
        return discipline_id;
    }

    public int getStatus() {
        return status;
    }

    public int getCurrentSet() {
        return current_set;
    }

    public int getCurrentOrdinalNumber() {
        return current_set_ordinal_number;
    }

    public int getCourtId() {
        return court_id;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public int getDuration() {
        return duration;
    }

    public int getRule_id() {
        return rule_id;
    }

    public int getFight_for_place() {
        return fight_for_place;
    }

    public int getFight_for_place_max() {
        return fight_for_place_max;
    }

    public String getCategory() {
        return category;
    }

    public void setDesc(String s) {
        this.description = s;
    }
    public String getDesc() {
        return description;
    }

    public String getComments() {
        return comments;
    }

    public int getRacket() {
        return racket;
    }

    public String getType() {
        return type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCurrentSet(int current_set) {
        this.current_set = current_set;
    }

    public void setCurrentOrdinalNumber(int current_set_ordinal_number) {
        this.current_set_ordinal_number = current_set_ordinal_number;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCourtId(int court_id) {
        this.court_id = court_id;

    }

    public void setCourtExternalId(int court_external_id) {
        this.court_external_id = court_external_id;

    }

    public JSONObject toJSON() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("_id", _id);
        r.put("external_id", external_id);
        r.put("status", status);
        // Sends status and times as stored locally; court_id below is sent only when
        // setCourtExternalId stored a value above 0.
        r.put("start", DateFormat.toString(start));
        r.put("end", DateFormat.toString(end));
        r.put("desc", description);
        if(court_external_id>0){
            r.put("court_id", court_external_id);
        }

        return r;
    }

    // the sparse arrays are not Serializable, so they travel as sizes, keys and values
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields come first; readObject must read the maps back in the same order.
        out.defaultWriteObject();
        writeInts(out, matchPlayers);
        writeInts(out, playerTeam);
        writeInts(out, playersTeams);
        // Writes the team-list count, then each team key followed by its list.
        out.writeInt(playerIdsByTeamIndex.size());
        for(int i = 0; i < playerIdsByTeamIndex.size(); i++){
            out.writeInt(playerIdsByTeamIndex.keyAt(i));
            writeInts(out, playerIdsByTeamIndex.valueAt(i));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient fields come back null, since field initializers do not run during
        // deserialization, so all four maps are rebuilt here.
        in.defaultReadObject();
        matchPlayers = readInts(in);
        playerTeam = readInts(in);
        playersTeams = readInts(in);
        playerIdsByTeamIndex = new SparseArray<>();
        for(int n = in.readInt(); n > 0; n--){
            playerIdsByTeamIndex.put(in.readInt(), readInts(in));
        }
    }

    private static void writeInts(ObjectOutputStream out, SparseIntArray a) throws IOException {
        // Writes the size, then key and value pairs: {3:7, 5:9} is written as 2, 3, 7, 5, 9.
        out.writeInt(a.size());
        for(int i = 0; i < a.size(); i++){
            out.writeInt(a.keyAt(i));
            out.writeInt(a.valueAt(i));
        }
    }

    private static SparseIntArray readInts(ObjectInputStream in) throws IOException {
        SparseIntArray a = new SparseIntArray();
        // Reads the size, then that many key and value pairs, matching writeInts.
        for(int n = in.readInt(); n > 0; n--){
            a.put(in.readInt(), in.readInt());
        }
        return a;
    }

}
