/*
 * Score record for one participant's set, with optional start and end times, a duration and a
 * synced flag. Both constructors set synced to 1. setPoints resets it to 0, while the date and id
 * setters leave it unchanged. toJSON builds an object with every field except synced, and toString
 * returns that JSON text.
 */
package pl.Bo5.model.base;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.model.data.DateFormat;

public class MatchSet{
    private int _id;
    private int external_id;
    private int match_players_id;
    /**
     * 1 after construction, 0 after setPoints; otherwise changed only through setSynced.
     */
    private int synced;
    private int status;
    private int set_number;
    private int points;
    private Date start;
    private Date end;
    private int duration;

    /**
     * Leaves start and end null and duration at 0.
     */
    public MatchSet(int _id, int external_id, int match_players_id, int set_number, int status, int points) {
        this._id = _id;
        this.external_id = external_id;
        this.match_players_id = match_players_id;
        this.status = status;
        this.set_number = set_number;
        this.points = points;
        this.synced = 1;
    }

    public MatchSet(int _id, int external_id, int match_players_id, int set_number, int status, int points, String start, String end, int duration) {
        this._id = _id;
        this.external_id = external_id;
        this.match_players_id = match_players_id;
        this.status = status;
        this.set_number = set_number;
        this.points = points;
        this.synced = 1;
        // A null start or end string leaves that date null.
        if(start != null){
            this.start = DateFormat.toDate(start);
        }
        if(end != null){
            this.end = DateFormat.toDate(end);
        }
        this.duration = duration;
    }

    public int get_id() {
        return _id;
    }

    public int getExternal_id() {
        return external_id;
    }

    public int getMatch_players_id() {
        return match_players_id;
    }

    public int getStatus() {
        return status;
    }

    public int getSet_number() {
        return set_number;
    }

    public int getPoints() {
        return points;
    }

    public int getSynced() {
        return synced;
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

    public void setStart(Date s) {
        this.start = s;
    }

    public void setEnd(Date e) {
        this.end = e;
    }

    public void setPoints(int points) {
        this.points = points;
        // Only a change of points marks the set as not synced.
        this.synced = 0;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void setSynced(int s) {
        this.synced = s;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject r = new JSONObject();

        r.put("_id", _id);
        r.put("external_id", external_id);
        // The key is external_match_players_id, but the value is the match_players_id field as
        // stored.
        r.put("external_match_players_id", match_players_id);
        r.put("status", status);
        r.put("set_number", set_number);
        r.put("start", DateFormat.toString(start));
        r.put("end", DateFormat.toString(end));
        r.put("duration", duration);
        r.put("points", points);

        return r;
    }

    @Override
    public String toString() {
        // Returns "" and prints the stack trace if building the JSON fails.
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

}
