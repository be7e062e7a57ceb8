/*
 * Match rule record: number of sets, points needed to win a set, the lead required, whether all
 * sets are played, and tiebreak settings. It also keeps a JSON string of extra settings, which
 * getFromJson reads by key when asked.
 */
package pl.Bo5.model.base;

import org.json.JSONException;
import org.json.JSONObject;

public class Rule extends Base {
	private static final long serialVersionUID = -8311388796960951702L;
	private int max_set, win_point, points_ahead, play_all_set, tiebreak, tiebreak_max_point;
	private String json;

	public Rule(int _id, int external_id, int max_set, int win_point,
			int points_ahead, int play_all_set, int tiebreak, int tiebreak_max_point, String json) {
		
		this._id = _id;
		this.external_id = external_id;
		this.max_set = max_set;
		this.win_point = win_point;
		this.points_ahead = points_ahead;
		this.play_all_set = play_all_set;
		this.tiebreak = tiebreak;
		this.tiebreak_max_point = tiebreak_max_point;
		this.json = json;
	}
	
	public int getMax_set() {
		return max_set;
	}
	
	public int getWin_point() {
		return win_point;
	}

	public int getPoints_ahead() {
		return points_ahead;
	}
	
	public int getPlay_all_set() {
		return play_all_set;
	}
	
	public int getTiebreak() {
		return tiebreak;
	}
	
	public int getTiebreak_max_point() {
		return tiebreak_max_point;
	}

	public String getJson() {
		return json;
	}

	/**
	 * Parses the stored JSON again on every call and returns the int under name. An empty string,
	 * a missing key, a non-int value or malformed JSON all return 0, the same as a stored zero.
	 * json must not be null.
	 */
	public int getFromJson(String name) {
		if (json.length() != 0) {
		try {
			JSONObject j = new JSONObject(json);
			return j.getInt(name);
			} catch (JSONException e) {}
		}
		return 0;	
	}
}
