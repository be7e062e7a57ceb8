/*
 * Holds one scored point of a match set: the set and player it belongs to, its order in the set,
 * its value, a numeric kind code, the serve side, a time value and a removed flag, and writes
 * these to JSON. A static table shared by all instances maps kind codes to short labels in one
 * block per discipline. getKindId and getKindString fill that table on first use, then translate
 * between a discipline's label and its numeric code.
 */
package pl.Bo5.model.base;

import android.util.Log;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchSetPoint extends Base {
	private static final long serialVersionUID = 1440272854489538018L;
	private int match_set_id, players_id, ordinal_number, point, kind, second;
	private int external_match_set_id;
	/**
	 * Starts at 0 and becomes 1 through setRemoved; nothing sets it back, and toJSON sends it.
	 */
	private int removed = 0;
	private String serve_side;

	/**
	 * No constructor assigns this; it is set only through setServePlayer, and toJSON does not
	 * write it.
	 */
	private int serve_player;
	
	/**
	 * Code-to-label table shared by all instances; it stays empty until the first getKindId or
	 * getKindString call runs fillKinds.
	 */
	private static SparseArray<String> kinds = new SparseArray<String>();
	
	/**
	 * Builds a point from data that already has external ids and marks it synced; the
	 * external_players_id argument is stored as players_id.
	 */
	public MatchSetPoint(int _id, int external_id, int match_set_id, int external_match_set_id, int external_players_id, int ordinal_number, int point, int kind, String serve_side, int second) {
		
		this._id = _id;
		this.external_id = external_id;
		this.match_set_id = match_set_id;
		this.players_id = external_players_id;
		this.external_match_set_id = external_match_set_id;
		this.ordinal_number = ordinal_number;
		this.point = point;
		this.kind = kind;
		this.synced = 1;
		this.serve_side = serve_side;
		this.second = second;
	}

	/**
	 * Builds a point that has a local id; external_id, external_match_set_id and synced are not
	 * assigned here.
	 */
	public MatchSetPoint(int _id, int match_set_id, int players_id, int ordinal_number, int point, int kind, String serve_side, int second) {
		
		this._id = _id;
		this.match_set_id = match_set_id;
		this.players_id = players_id;
		this.ordinal_number = ordinal_number;
		this.point = point;
		this.kind = kind;
		this.serve_side = serve_side;
		this.second = second;
	}

	/**
	 * Builds a point that has no local id yet; _id is not assigned here.
	 */
	public MatchSetPoint(int match_set_id, int players_id, int ordinal_number, int point, int kind, String serve_side, int second) {
		
		this.match_set_id = match_set_id;
		this.players_id = players_id;
		this.ordinal_number = ordinal_number;
		this.point = point;
		this.kind = kind;
		this.serve_side = serve_side;
		this.second = second;
	}

	/**
	 * Writes both set ids: the local one under "_match_set_id" and the external one under
	 * "match_set_id". players_id and serve_player are not included, and the payload is logged at
	 * debug level.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		
		result.put("_id", this._id);
		result.put("external_id", this.external_id);
		result.put("_match_set_id", this.match_set_id);
		result.put("match_set_id", this.external_match_set_id);
		result.put("ordinal_number", this.ordinal_number);
		result.put("point", this.point);
		result.put("kind", this.kind);
		result.put("serve_side", this.serve_side);
		result.put("second", this.second);
		result.put("removed", this.removed);

		Log.d("bo5msp",result.toString());
		return result;
	}

	public int getMatch_set_id() {
		return match_set_id;
	}

	public int getPlayers_id() {
		return players_id;
	}

	public int getOrdinal_number() {
		return ordinal_number;
	}

	public int getPoint() {
		return point;
	}

	public int getKind() {
		return kind;
	}

	public String getServeSide() { return serve_side; }

	public int getServePlayer() { return serve_player; }

	public void setServePlayer(int p) { this.serve_player = p; }

	public void setSecond(int second) { this.second = second; }

	public int getSecond() { return second; }

	public void setRemoved() { this.removed = 1; }

	public int getRemoved() { return removed; }

	// kinds are grouped per discipline in blocks starting at 1, 31, 61 and 91
	private static void fillKinds() {
		kinds.append(1, "St");
		kinds.append(2, "L");
		kinds.append(3, "Se");
		kinds.append(4, "V");
		kinds.append(5, "D");
		kinds.append(6, "K");
		kinds.append(7, "E");
		kinds.append(8, "W");
		kinds.append(9, "NL");
		kinds.append(31, "S");
		kinds.append(32, "K");
		kinds.append(33, "D");
		kinds.append(34, "W");
		kinds.append(35, "E");
		kinds.append(61, "I");
		kinds.append(62, "O");
		kinds.append(63, "L");
		kinds.append(64, "N");
		kinds.append(91, "A");
		kinds.append(92, "D");
		kinds.append(93, "C");
		kinds.append(94, "T");
	}
	
	/**
	 * Searches the discipline's block of up to ten codes: discipline 2 starts at 31, 3 at 61, 4 at
	 * 91, and any other value starts at 1. For example, discipline 2 with "D" checks 31 "S", then
	 * 32 "K", then 33 "D", and returns 33. Labels repeat across blocks, so the same label gives a
	 * different code per discipline, and a label that is not found gives 0.
	 */
	public static int getKindId(int discipline, String kind) {
		// The table is filled on the first lookup, here or in getKindString.
		if(kinds.size() == 0)
			fillKinds();
		
		int i;
		int start = 1;
			 if (discipline == 2) start = 31;
		else if (discipline == 3) start = 61;
		else if (discipline == 4) start = 91;
		for (i = start; i < start + 10; i++) {
			// Each block's codes are contiguous, so the first gap ends the search. For example,
			// discipline 1 with an unknown label stops at code 10 and returns 0.
			if (kinds.get(i) == null) {
				return 0;
			}
			if (kinds.get(i).compareTo(kind) == 0) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Unknown codes, including the 0 returned when getKindId finds nothing, give an empty string.
	 */
	public static String getKindString(int kind) {
		if(kinds.size() == 0)
			fillKinds();
		return kinds.get(kind, "");
	}
}
