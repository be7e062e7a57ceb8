/*
 * Keeps the live score of a two-player match on top of a stored base match record, using a Rule to
 * judge when a set or the match can end. Scores sit in a map from match player id to set number to
 * MatchSet, and single rallies sit in a map from match player id to set to ordinal number to
 * MatchSetPoint. Player index 0 or 1 is the position in the match player SparseArray, which keeps
 * keys ascending. Scoring calls (startSet, addPoint, delLastPoint, finishSet, finish) change the
 * base record and these maps, then call notifyObservers. That call first writes queued MatchSet
 * changes to Database, but only once the match has a positive id, and then informs the observers.
 */
package pl.Bo5.model;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Database;
import pl.Bo5.library.TennisAdScore;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.MatchSet;
import pl.Bo5.model.base.MatchSetPoint;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Team;

/**
 * Every method that writes to Database wraps its writes in a beginTransaction/commit pair, and
 * notifyObservers runs its own pair.
 */
@ThreadSafe
public class Match extends SimpleObservable {
	public int servePlayer = -1; // 0/1 or -1 player id not set
	public int serveSide = 0; // 0 left / 1 right
	public int setBall = 0;
	public int matchBall = 0;
	public int lostServe = 0;

	private Database db;
	private pl.Bo5.model.base.Match m;
	// match_player_id->set->
	private SparseArray<SparseArray<MatchSet>> ms;
	private SparseArray<MatchPlayer> mp = new SparseArray<MatchPlayer>();
	private SparseArray<Player> playerById = new SparseArray<Player>();
	private SparseArray<Team> teamByPlayerId = new SparseArray<Team>();
	/**
	 * Default rule, used until the constructor loads the stored rule for a positive rule id.
	 */
	private pl.Bo5.model.base.Rule r = new pl.Bo5.model.base.Rule(0, 0, 5, 11, 2, 0, 0, 0, "");

	/**
	 * Sets won per player as computed by countResult; both entries are -1 when no finished set has
	 * been counted.
	 */
	private int[] result;
	private SparseArray<SparseArray<SparseArray<MatchSetPoint>>> p; // match_player_id->set->ordinal_number
	/**
	 * MatchSet objects changed since the last flush; notifyObservers saves and empties it.
	 */
	private List<MatchSet> toSync;

	/**
	 * Struktura obiektow Meczu
	 * 
	 * Konstruktor do zbudowania obiektu z juz zapisanego meczu w bazie
	 * 
	 * @param db
	 * @param m
	 * @param ms
	 */
	public Match(Database db, pl.Bo5.model.base.Match m, SparseArray<SparseArray<MatchSet>> ms) {
		this.db = db;
		this.m = m;
		this.ms = ms;

		// The stored current set is trusted only as a lower bound: any set holding points above -1
		// raises it, so a stored 2 with points recorded in set 3 becomes 3.
		int currentSet = this.m.getCurrentSet();
		if (ms == null) {
			// first match instance
			this.ms = new SparseArray<SparseArray<MatchSet>>();
		}

		// check for corrupted match.current_set
		for (int i = 0; i < this.ms.size(); i++) {
			for (int j = 0; j < this.ms.valueAt(i).size(); j++) {
				if (this.ms.valueAt(i).valueAt(j).getPoints() > -1) {
					currentSet = Math.max(currentSet, this.ms.valueAt(i).keyAt(j));
				}
			}
		}
		this.m.setCurrentSet(currentSet);

		// A rule id of zero or less keeps the default rule built in the field initializer.
		if (this.m.getRule_id() > 0) {
			r = this.db.getRule(this.m.getRule_id());
		}
		result = new int[] { -1, -1 };

		toSync = new ArrayList<MatchSet>();

	}

	public void addMatchPlayer(Player player, MatchPlayer matchPlayer, Team team) {
		this.teamByPlayerId.put((int) player.get_id(), team);
		this.addMatchPlayer(player, matchPlayer);
	}

	public void addMatchPlayer(Player player, MatchPlayer matchPlayer) {
		// Only the first MatchPlayer for an id is kept, and its place in the sorted SparseArray
		// fixes its player index, so the lower match player id becomes index 0.
		if (this.mp.indexOfKey(matchPlayer.get_id()) < 0) {
			this.mp.put(matchPlayer.get_id(), matchPlayer);
		}
		this.playerById.put((int) player.get_id(), player);

		this.m.addMatchPlayer((int) player.get_id(), matchPlayer.get_id(), matchPlayer.getTeam_id());
	}

	/**
	 * Returns a negative value when the id is not registered, since SparseArray.indexOfKey does so
	 * for absent keys.
	 */
	public int getPlayerIndexByMatchPlayerId(int match_player_id) {
		return this.mp.indexOfKey(match_player_id);
	}

	/**
	 * Metoda ustawiajaca opis meczu
	 * 
	 * @param desc
	 *            String
	 */
	public void setDescription(String desc) {
		// The description is saved on its own, without the rest of the match record.
		this.m.setDesc(desc);
		this.db.beginTransaction();
		this.db.matchDescSave(this.m);
		this.db.commit();
	}

	/**
	 * Metoda ustawiajaca zmiane do nastepnego seta
	 */
	public void startSet() {
		// From planned or warm-up the set counter is forced to 0, so the increment below always
		// opens set 1 and the start time is stamped.
		if (this.m.getStatus() == pl.Bo5.model.base.Match.STATUS_PLANNED
				|| this.m.getStatus() == pl.Bo5.model.base.Match.STATUS_WARMUP) {
			this.m.setCurrentSet(0);
		}

		if (this.m.getCurrentSet() == 0) {
			this.m.setStart(new Date());
		}

		this.m.setStatus(pl.Bo5.model.base.Match.STATUS_DURING);
		this.m.setCurrentSet(this.m.getCurrentSet() + 1);
		// Rallies are numbered from 1 within each set.
		this.m.setCurrentOrdinalNumber(1);

		this.getMatchSet(0, this.m.getCurrentSet()).setStart(new Date());
		this.toSync.add(this.getMatchSet(0, this.m.getCurrentSet()));

		this.getMatchSet(1, this.m.getCurrentSet()).setStart(new Date());
		this.toSync.add(this.getMatchSet(1, this.m.getCurrentSet()));

		// Flushes the two start-time changes before the scores are reset to 0; setResults then
		// queues and flushes again.
		this.notifyObservers();
		this.setResults(0, this.m.getCurrentSet(), 0);
		this.setResults(1, this.m.getCurrentSet(), 0);

		if (this.m.get_id() > 0) {
			this.db.beginTransaction();
			this.db.matchAoU(this.m, 0);
			this.db.commit();
		}
	}

	/**
	 * Metoda ustawiajaca koniec seta
	 */
	public void finishSet() {
		// Needs both MatchSet objects of the current set, which getMatchSet creates on demand.
		this.getMatchSet(0, this.m.getCurrentSet()).setEnd(new Date());
		this.toSync.add(this.getMatchSet(0, this.m.getCurrentSet()));

		this.getMatchSet(1, this.m.getCurrentSet()).setEnd(new Date());
		this.toSync.add(this.getMatchSet(1, this.m.getCurrentSet()));

		this.m.setStatus(pl.Bo5.model.base.Match.STATUS_BETWEEN_SETS);
		if (this.m.get_id() > 0) {
			this.db.beginTransaction();
			this.db.matchAoU(this.m, 0);
			this.db.commit();
		}
		this.notifyObservers();
	}

	public void backToPreviousSet() {
		
		// Undoing from the first set wipes the whole match through clearPoints and leaves it
		// planned.
		if (this.m.getCurrentSet() == 1) {
			this.clearPoints();
		} else {
			// The abandoned set gets points -1, which getAllSmallPoints, countResult and the
			// constructor treat as unplayed.
			this.clearSet(this.m.getCurrentSet());

			this.m.setCurrentSet(this.m.getCurrentSet() - 1);

			int con = 0;

			// Loads the stored rallies of the now current earlier set; their highest ordinal
			// decides where numbering resumes.
			List<MatchSetPoint> msp = this.db.getMatchSetPoints(this.getBase().get_id(), this.getBase().getCurrentSet());

			// When no rally of the restored set is in memory at the old ordinal minus one, every
			// stored rally is put back into the in-memory map.
			if (this.getLastPoint() != null) {
				for (MatchSetPoint msp_o : msp) {
					con = Math.max(con, msp_o.getOrdinal_number());
				}
			} else {
				for (MatchSetPoint msp_o : msp) {
					con = Math.max(con, msp_o.getOrdinal_number());
					this.addPointToStructure(this.getPlayerIndexByMatchPlayerId(msp_o.getPlayers_id()), msp_o.getOrdinal_number(), msp_o.getPoint(), msp_o.getKind(), msp_o.getServeSide(), msp_o.getSecond());
				}
			}
			// With stored rallies numbered 1 to 21 the ordinal becomes 22, so the delLastPoint
			// call below removes rally 21, the rally that closed the set.
			this.m.setCurrentOrdinalNumber(con + 1);

			if (this.m.get_id() > 0) {
				this.db.beginTransaction();
				this.db.matchAoU(this.m, 0);
				this.db.commit();
			}
			this.notifyObservers();

			this.delLastPoint();
		}
	}

	/**
	 * Only the status and end time change; set scores stay as they are.
	 */
	public void finish() {
		this.m.setStatus(pl.Bo5.model.base.Match.STATUS_FINISHED);
		this.m.setEnd(new Date());

		if (this.m.get_id() > 0) {
			this.db.beginTransaction();
			this.db.matchAoU(this.m, 0);
			this.db.commit();
		}

		this.notifyObservers();
	}

	/**
	 * Metoda zwracajaca obiekt Match
	 * 
	 * @return Match
	 */
	public pl.Bo5.model.base.Match getBase() {
		return this.m;
	}

	/**
	 * @return the maxSets
	 */
	public int getMaxSets() {
		return this.r.getMax_set();
	}

	public pl.Bo5.model.base.Rule getRule() {
		return this.r;
	}

	public void setRule(pl.Bo5.model.base.Rule r) {
		this.r = r;
	}

	/**
	 * Reading creates what is missing: an absent player map or set gets a new MatchSet with id 0
	 * and points 0, so later saves insert it. The player index must already exist in the match
	 * player array.
	 */
	public MatchSet getMatchSet(int player, int set) {
		if (this.ms == null) {
			this.ms = new SparseArray<SparseArray<MatchSet>>();
		}
		if (this.ms.get(this.mp.valueAt(player).get_id()) == null) {
			this.ms.put(this.mp.valueAt(player).get_id(), new SparseArray<MatchSet>());
		}
		if (this.ms.get(this.mp.valueAt(player).get_id()).get(set) == null) {
			this.ms.get(this.mp.valueAt(player).get_id()).put(set, new MatchSet(0, 0, this.mp.valueAt(player).get_id(), set, 0, 0));
		}

		return this.ms.get(this.mp.valueAt(player).get_id()).get(set);
	}

	/**
	 * Suma malych pointow dla calego mecze
	 * 
	 * @param player
	 * @return
	 */
	public int getAllSmallPoints(int player) {
		// Cleared sets hold -1 and lower the sum by one each; sets never created add nothing.
		int r = 0;
		if (this.ms != null && this.ms.get(this.mp.valueAt(player).get_id()) != null) {
			for (int s = 0; s < this.ms.get(this.mp.valueAt(player).get_id()).size(); s++) {
				r += this.ms.get(this.mp.valueAt(player).get_id()).valueAt(s).getPoints();
			}
		}
		return r;
	}

	/**
	 * Metoda pobierajaca result dla zadanego zawodnika i seta
	 * 
	 * @param int
	 *            player
	 * @param int
	 *            set
	 * @return int
	 */
	public int getResults(int player, int set) {
		// Unlike getMatchSet, this check creates nothing and returns -1 for a set that was never
		// touched.
		int r = -1;
		if (this.ms == null || this.ms.get(this.mp.valueAt(player).get_id()) == null || this.ms.get(this.mp.valueAt(player).get_id()).get(set) == null) {
			return r;
		}

		MatchSet ms = this.getMatchSet(player, set);
		if (ms != null) {
			r = ms.getPoints();
		}

		return r;
	}

	/**
	 * Metoda zapisuje zdobyte przez zawodnika punkty za dana partie
	 * 
	 * @param int
	 *            player
	 * @param int
	 *            set
	 * @param int
	 *            r
	 */
	public void setResults(int player, int set, int points) {
		// Negative values are ignored, so -1 can only be written through clearSet or clearPoints.
		// Each accepted write is queued and flushed at once through notifyObservers.
		if (points > -1) {
			final MatchSet ms = this.getMatchSet(player, set);
			ms.setPoints(points);
			this.toSync.add(ms);
			this.notifyObservers();
		}
	}

	/**
	 * czysci set
	 * 
	 * @param set
	 */
	public void clearSet(int set) {
		MatchSet ms0 = this.getMatchSet(0, set);
		ms0.setPoints(-1);
		this.toSync.add(ms0);

		MatchSet ms1 = this.getMatchSet(1, set);
		ms1.setPoints(-1);
		this.toSync.add(ms1);

		this.notifyObservers();
	}

	/**
	 * Metoda czyszczaca wszystkie wpisane punkty meczu
	 */
	public void clearPoints() {

		// Resets the match to planned with no current set and rally numbering back at 1.
		this.m.setStatus(pl.Bo5.model.base.Match.STATUS_PLANNED);
		this.m.setCurrentSet(0);
		this.m.setEnd(null);

		this.db.beginTransaction();
		this.m.setCurrentOrdinalNumber(1);

		// Walks sets 1 to the rule maximum; each set is marked synced 1, its stored rallies are
		// deleted by match set id and the set is saved with points -1.
		for (int set = 0; set < this.getMaxSets(); set++) {
			MatchSet ms0 = this.getMatchSet(0, set + 1);
			ms0.setPoints(-1);
			ms0.setSynced(1);
			this.db.removeMatchSetPointByMatchSetId(ms0.get_id());
			this.db.matchSetsAoU(ms0);

			MatchSet ms1 = this.getMatchSet(1, set + 1);
			ms1.setPoints(-1);
			ms1.setSynced(1);
			this.db.removeMatchSetPointByMatchSetId(ms1.get_id());
			this.db.matchSetsAoU(ms1);
		}

		this.db.matchAoU(this.m, 0);
		// Dropping the set map makes the next getMatchSet build fresh, unsaved MatchSet objects.
		this.ms = null;

		this.db.commit();
	}

	/**
	 * Dodawanie pointa do struktury
	 * 
	 * @param int
	 *            player
	 * @param int
	 *            ordial_number
	 * @param int
	 *            current_point
	 * @param int
	 *            kind_id
	 * @return
	 */
	public MatchSetPoint addPointToStructure(int player, int ordial_number, int current_point, int kind_id, String serve_side, int second) {

		if (this.p == null) {
			this.p = new SparseArray<SparseArray<SparseArray<MatchSetPoint>>>();
		}

		SparseArray<SparseArray<MatchSetPoint>> p2 = this.p.get(this.mp.valueAt(player).get_id());
		if (p2 == null) {
			p2 = new SparseArray<SparseArray<MatchSetPoint>>();
			this.p.put(this.mp.valueAt(player).get_id(), p2);
		}

		SparseArray<MatchSetPoint> p3 = this.p.get(this.mp.valueAt(player).get_id()).get(this.m.getCurrentSet());
		if (p3 == null) {
			p3 = new SparseArray<MatchSetPoint>();
			this.p.get(this.mp.valueAt(player).get_id()).put(this.m.getCurrentSet(), p3);
		}

		// Calling getMatchSet here also creates the set entry, so the rally always carries a match
		// set id, which is still 0 before the set is saved.
		final int matchSetId = this.getMatchSet(player, this.m.getCurrentSet()).get_id();
		MatchSetPoint p4 = new MatchSetPoint(matchSetId, this.mp.valueAt(player).getPlayers_id(), ordial_number, current_point, kind_id, serve_side, second);

		p3.put(ordial_number, p4);

		return p4;
	}

	/**
	 * Files an already built rally under its getPlayers_id() value and the match's current set,
	 * not under a player index.
	 */
	public MatchSetPoint addPointToStructure(MatchSetPoint msp) {

		if (this.p == null) {
			this.p = new SparseArray<SparseArray<SparseArray<MatchSetPoint>>>();
		}

		SparseArray<SparseArray<MatchSetPoint>> p2 = this.p.get(msp.getPlayers_id());
		if (p2 == null) {
			p2 = new SparseArray<SparseArray<MatchSetPoint>>();
			this.p.put(msp.getPlayers_id(), p2);
		}

		SparseArray<MatchSetPoint> p3 = this.p.get(msp.getPlayers_id()).get(this.m.getCurrentSet());
		if (p3 == null) {
			p3 = new SparseArray<MatchSetPoint>();
			this.p.get(msp.getPlayers_id()).put(this.m.getCurrentSet(), p3);
		}
		p3.put(msp.getOrdinal_number(), msp);

		return msp;
	}

	/**
	 * Fukcja zwraca informacje czy dodawac, czy nie dodawac punktu dla zawodnika (true/false)
	 * 
	 * @param kind_id
	 * @return boolean
	 */
	private Boolean addPointForKind(int kind_id) {
		// Kinds 2, 63 and 64 record a rally without raising the score; every other kind adds one
		// point.
		return kind_id != 2
				&& kind_id != 63
				&& kind_id != 64 ? true : false;
	}

	/**
	 * Metoda dodajaca znaleziony rodzaj punktu dla zawodnika $player
	 * 
	 * @param int
	 *            player
	 * @param int
	 *            kind_id
	 * @return MatchSetPoint
	 */
	public MatchSetPoint addPoint(int player, int kind_id, String serve_side, int second) {
		return this.addPoint(player, kind_id, serve_side, this.addPointForKind(kind_id) ? 1 : 0, second);
	}

	/**
	 * A score of -1 counts as 0 before adding. For example, at 7 a scoring rally makes 8, is saved
	 * at the current ordinal, say 15, and moves the ordinal to 16. For a rally that adds nothing,
	 * it is stored with the unchanged score.
	 */
	public MatchSetPoint addPoint(int player, int kind_id, String serve_side, int add_point, int second) {

		int player_point = this.getResults(player, this.m.getCurrentSet());
		if (player_point < 0) {
			player_point = 0;
		}
		if (add_point > 0) {
			player_point += add_point;
			this.setResults(player, this.m.getCurrentSet(), player_point);
		}

		final MatchSetPoint p2 = this.addPointToStructure(player, this.m.getCurrentOrdinalNumber(), player_point, kind_id, serve_side, second);
		
		// For a stored match the rally insert and the ordinal update share one transaction, and
		// the rally takes the id returned by the insert.
		if (this.m.get_id() > 0) {
			p2.setSynced(0);
			this.db.beginTransaction();
			p2.set_id((int) this.db.matchSetPointsAdd(p2));

			this.m.setCurrentOrdinalNumber(this.m.getCurrentOrdinalNumber() + 1);
			this.db.matchAoU(this.m, 0);

			this.db.commit();
		} else {
			this.m.setCurrentOrdinalNumber(this.m.getCurrentOrdinalNumber() + 1);
		}

		this.notifyObservers();

		return p2;
	}

	/**
	 * Metoda zwracajaca MatchSetPoint, NULL jesli nie znalzeiono
	 * 
	 * @param int
	 *            player
	 * @param int
	 *            ordinalNumber
	 * @return MatchSetPoint
	 */
	public MatchSetPoint getMatchSetPoint(int player, int ordinalNumber) {

		// Looks only in the current set; each level of the nested map may be absent and yields
		// null.
		if (this.p == null) {
			return null;
		}
		if (this.p.get(this.mp.valueAt(player).get_id()) == null) {
			return null;
		}
		if (this.p.get(this.mp.valueAt(player).get_id()).get(this.m.getCurrentSet()) == null) {
			return null;
		}
		if (this.p.get(this.mp.valueAt(player).get_id()).get(this.m.getCurrentSet()).get(ordinalNumber) == null) {
			return null;
		}
		return this.p.get(this.mp.valueAt(player).get_id()).get(this.m.getCurrentSet()).get(ordinalNumber);
	}

	/**
	 * Metoda zwracajaca ostatnie punkty dla meczu z ostanie dwoch MatchSetPoint, NULL jesli punkty od poczatku seta
	 * 
	 * @return MatchSetPoint
	 */
	public MatchSetPoint getLastPoint() {
		return this.getLastPoint(1);
	}

	/**
	 * Looks up the rally at current ordinal minus last, first for player 0 and then for player 1.
	 * With ordinal 10 and last 2 it fetches rally 8. The rally is tagged with serve player 1 or 2
	 * by the player who owns it.
	 */
	public MatchSetPoint getLastPoint(int last) {
		int player = 0;
		MatchSetPoint msp = this.getMatchSetPoint(player, this.m.getCurrentOrdinalNumber() - last);
		if (msp == null) {
			player = 1;
			msp = this.getMatchSetPoint(player, this.m.getCurrentOrdinalNumber() - last);
		}

		if (msp == null) {// no point in this set?
			msp = null;
		} else {
			msp.setServePlayer(player == 0 ? 1 : 2);
		}
		return msp;

	}

	/**
	 * @return get PlayerIndex from last point, vs last point used at delLastPoint()
	 */
	public int getLastPointPlayerIndex() {
		int player = 0;
		MatchSetPoint msp = this.getMatchSetPoint(player, this.m.getCurrentOrdinalNumber() - 1);
		// Returns 1 whenever player 0 lacks the last rally, including when neither player has one.
		return (msp == null ? 1 : 0);
	}

	/**
	 * Metoda kasuje ostatni dodany punkt, zwraca MatchSetPoint usunietego punktu
	 * 
	 * @return MatchSetPoint
	 */
	public MatchSetPoint delLastPoint() {
		// Finds the last rally the same way as getLastPoint and returns null, changing nothing,
		// when the set has none.
		int player = 0;
		MatchSetPoint msp = this.getMatchSetPoint(player, this.m.getCurrentOrdinalNumber() - 1);
		if (msp == null) {
			player = 1;
			msp = this.getMatchSetPoint(player, this.m.getCurrentOrdinalNumber() - 1);
		}
		if (msp == null) { // no point in this set?
			Log.e("", "// no point in this set?");
			msp = null;
		} else {
			// The in-memory entry goes first; the ordinal is then stepped back so the next
			// addPoint reuses the freed number.
			this.p.get(this.mp.valueAt(player).get_id()).get(this.m.getCurrentSet()).remove(this.m.getCurrentOrdinalNumber() - 1);

			if (this.m.get_id() > 0) {
				this.db.beginTransaction();
				this.db.matchSetPointDelete(msp);

				this.m.setCurrentOrdinalNumber(this.m.getCurrentOrdinalNumber() - 1);

				this.db.matchAoU(this.m, 0);
				this.db.commit();
			} else {
				this.m.setCurrentOrdinalNumber(this.m.getCurrentOrdinalNumber() - 1);
			}

			int p = this.getResults(player, this.m.getCurrentSet());

			// The score drops only for scoring kinds whose serve side is not "T", and it never
			// falls below 0. For example, removing a scoring rally at 8 leaves 7.
			if (msp.getServeSide().compareTo("T") != 0
					&& this.addPointForKind(msp.getKind())) {
				p--;
			}
			if (p < 0) {
				p = 0;
			}
			this.setResults(player, this.m.getCurrentSet(), p);
			this.notifyObservers();

			msp.setServePlayer(player == 0 ? 1 : 2);
		}
		return msp;
	}

	public void clearCurrentSet() {
		// Deletes every stored rally of the current set and resets numbering to 1, but keeps the
		// set open.
		this.db.beginTransaction();
		
		List<MatchSetPoint> msp = this.db.getMatchSetPoints(this.getBase().get_id(), this.getBase().getCurrentSet());
		for (MatchSetPoint msp_o : msp) {
			this.db.matchSetPointDelete(msp_o);
		}
		// the points held in memory go too, or undo would find them again
		for (int i = 0; this.p != null && i < this.p.size(); i++) {
			this.p.valueAt(i).remove(this.m.getCurrentSet());
		}

		this.m.setCurrentOrdinalNumber(1);
		this.db.matchAoU(this.m, 0);
		this.db.commit();
		// Both scores return to 0 after the commit, each through its own flush.
		this.setResults(0, this.m.getCurrentSet(), 0);
		this.setResults(1, this.m.getCurrentSet(), 0);
		this.notifyObservers();
	}

	/**
	 * Reads the cached value, so countResult must run first for current numbers.
	 */
	public int getResult(int player) {
		return this.result[player];
	}

	public void notifyObservers() {
		// For an unsaved match (id 0 or less) the queue is kept until the match has an id. A set
		// without an id gets the one returned by matchSetsAoU, and synced 0 marks every flushed
		// set as changed.
		if (this.toSync.size() > 0 && this.m.get_id() > 0) {
			this.db.beginTransaction();
			for (MatchSet ms : this.toSync) {
				ms.setSynced(0);
				if (ms.get_id() > 0) {
					this.db.matchSetsAoU(ms);
				} else {
					ms.set_id((int) this.db.matchSetsAoU(ms));
				}
			}
			this.toSync.clear();
			this.db.commit();
		}
		super.notifyObservers(this);
	}

	/**
	 * Oblicza liczbe wygraych setow
	 */
	public void countResult() {
		this.result[0] = 0;
		this.result[1] = 0;

		// A set counts only when its two scores add up to more than 0, and the set in progress is
		// skipped while the match is running. For example, 11-7, 5-11 and a live 3-2 give 1:1, and
		// a drawn set counts for nobody.
		for (int set = 1; set <= this.getMaxSets(); set++) {
			if (this.getResults(0, set) + this.getResults(1, set) > 0) {
				if (this.getBase().getStatus() == pl.Bo5.model.base.Match.STATUS_DURING
						&& set == this.getBase().getCurrentSet()) {
					continue;
				}
				if (this.getResults(0, set) > this.getResults(1, set)) {
					this.result[0]++;
				}

				if (this.getResults(0, set) < this.getResults(1, set)) {
					this.result[1]++;
				}
			}
		}
		if (this.result[0] + this.result[1] <= 0) {
			this.result[0] = -1;
			this.result[1] = -1;
		}
	}

	/**
	 * Ile punktow brakuje do skonczenia sesta
	 */
	private int pointsLeftToSetFinish() {
		int r = 0;
		int winPoint;

		// The tiebreak target replaces the normal win point only in the last set, when tiebreak is
		// 1 and the tennis advantage score does not apply.
		if (this.r.getTiebreak() == 1
				&& this.getBase().getCurrentSet() == this.r.getMax_set()
				&& !this.isTennisAdScore()) {
			winPoint = this.r.getTiebreak_max_point();
		} else {
			winPoint = this.r.getWin_point();
		}

		// With tiebreak off but a positive tiebreak maximum, a player reaching that exact score
		// ends the set with 0 points left.
		if (this.r.getTiebreak() == 0 && this.r.getTiebreak_max_point() > 0) {
			if (this.getResults(0, this.getBase().getCurrentSet()) == this.r.getTiebreak_max_point()
					|| this.getResults(1, this.getBase().getCurrentSet()) == this.r.getTiebreak_max_point()) {
				r = 0;
				return r;
			}
		}

		// With win point 11 and points ahead 2: at 9-6 it returns min(2, 5) = 2. At 10-10 the else
		// branch gives 2 - 0 = 2, and at 12-11 it gives 1. At 11-5 it gives 2 - 6 = -4, which
		// callers clamp.
		if (this.getResults(0, this.getBase().getCurrentSet()) < winPoint
				&& this.getResults(1, this.getBase().getCurrentSet()) < winPoint
				&& !(this.r.getPoints_ahead() > 0
						&& this.getResults(0, this.getBase().getCurrentSet()) == (winPoint - 1) 
						&& this.getResults(1, this.getBase().getCurrentSet()) == (winPoint - 1))
		) {
			r = Math.min(winPoint - this.getResults(0, this.getBase().getCurrentSet()), winPoint - this.getResults(1, this.getBase().getCurrentSet()));
		} else {
			/*
			 * zeskocz wieksza ilosc punktow
			 */
			int diff = Math.abs(this
					.getResults(0, this.getBase().getCurrentSet()) - this
					.getResults(1, this.getBase().getCurrentSet()));
			r = this.r.getPoints_ahead() - diff;
		}

		return r;
	}

	/**
	 * zwraca ilosc punktow do konca aktualnego seta
	 */
	public int pointsToSetFinish() {
		int r = this.pointsLeftToSetFinish();
		if (r < 0) {
			r = 0;
		}
		
		// For discipline 5 in set 4 with equal totals of small points, at least one more rally is
		// always reported.
		if (
			r < 1 
			&& this.getBase().getDiscipline_id() == 5
			&& this.getBase().getCurrentSet() == 4
			&& this.getAllSmallPoints(0) == this.getAllSmallPoints(1)
		) {
			r = 1;
		}
		
		return r;
	}

	
	public Boolean isTennisAdScore(){
		return TennisAdScore.is(this);
		
	}
	
	/**
	 * czy jest to match point?
	 */
	public Boolean isMatchPoint(int pointsToSetFinish) {
		// Only a situation with one point left qualifies: in the final set always, otherwise when
		// giving the set to its current leader would let canFinish end the match. It relies on the
		// set counts from the last countResult.
		if (pointsToSetFinish == 1) {
			if (this.getRule().getMax_set() == this.getBase().getCurrentSet()) {
				return true;
			}

			if (this.getResults(0, this.getBase().getCurrentSet()) > this.getResults(1, this.getBase().getCurrentSet())) {
				if (this.canFinish(this.getResult(0) + 1, this.getResult(1))) {
					return true;
				}
			}
			if (this.getResults(0, this.getBase().getCurrentSet()) < this.getResults(1, this.getBase().getCurrentSet())) {
				if (this.canFinish(this.getResult(0), this.getResult(1) + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * czy mecz mogl by juz skonczyc sie przy takiej liczbie setow
	 */
	public Boolean canFinish(int p0set, int p1set) {
		// With play_all_set on, the match ends only past the last set, or at the last set once
		// play there has stopped.
		if (this.r.getPlay_all_set() > 0) { // if (play_all_set)
			if (this.m.getStatus() != pl.Bo5.model.base.Match.STATUS_DURING
					&& this.m.getCurrentSet() == this.getMaxSets()
					|| this.m.getCurrentSet() > this.getMaxSets()) {
				return true;
			} else {
				return false;
			}
		} else { // if (!play_all_set)
			// For an even maximum, such as 4, a 2-2 split already ends the match because all sets
			// are used up.
			if (this.getMaxSets() % 2 == 0) {
				if (this.m.getCurrentSet() > this.getMaxSets()
						|| p0set + p1set == this.getMaxSets()) {
					return true;
				}
			} else {
				// For an odd maximum a tie in sets never ends the match unless play is past the
				// last set. Otherwise a majority is needed: with 5 sets, 3-1 ends it and 2-2 does
				// not.
				if (this.m.getCurrentSet() > this.getMaxSets()) {
					return true;
				}
				if (this.getMaxSets() % 2 != 0) {
					if (p0set == p1set) {
						return false;
					}
				}
			}

			if (p0set > this.getMaxSets() / 2 || p1set > this.getMaxSets() / 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * czy mecz mogl by juz skonczyc sie przy takiej liczbie setow
	 */
	public Boolean canFinish() {
		// Refreshes the set counts before judging. In the discipline 5, set 4 case with equal
		// totals of small points the match may not end yet.
		this.countResult();
		
		if (
			this.getBase().getDiscipline_id() == 5
			&& this.getBase().getCurrentSet() == 4
			&& this.getAllSmallPoints(0) == this.getAllSmallPoints(1)
		) {
			return false;
		} else {
			return this.canFinish(this.getResult(0), this.getResult(1));
		}
		
	}

	/**
	 * @param index
	 * @return
	 */
	public MatchPlayer getMatchPlayer(int index) {
		return this.mp.valueAt(index);
	}

	/**
	 * Metoda zwracajaca obiekt Player dla zadanego indeksu zaiwodnika w meczu
	 * 
	 * @param i
	 * @return Player
	 */
	public Player getPlayer(int i) {
		// Maps the player index to a player id through the base match, then reads the players
		// added by addMatchPlayer.
		return this.playerById.get(this.m.getPlayerByIndex(i));
	}

	/**
	 * Metoda zwracajaca obiekt Player dla zadanego identyfikatora tego zawodnika
	 * 
	 * @param id
	 * @return Player
	 */
	public Player getPlayerById(int id) {
		return this.playerById.get(id);
	}

	/**
	 * Metoda zwracajaca team dla zadanego indeksu zawodnika w meczu
	 * 
	 * @param i
	 * @return Team
	 */
	public Team getTeamByIndex(int i) {
		return this.teamByPlayerId.get(this.m.getPlayerByIndex(i));
	}

	/**
	 * Metoda zwracajaca team dla zadanego identyfikatora zawodnika w meczu
	 * 
	 * @param player_id
	 * @return Team
	 */
	public Team getTeamByPlayer(int player_id) {
		return this.teamByPlayerId.get(player_id);
	}

	/**
	 * Oddaje walkowera
	 * 
	 * @param int
	 *            playerIndex
	 */
	public void setWalkover(int playerIndex) {
		int opponentIndex = playerIndex == 0 ? 1 : 0;
		// Writes enough sets to win: with 5 sets and win point 11, sets 1 to 3 become 11:0 for the
		// opponent.
		for (int i = 0; i < Math.floor(this.getMaxSets() / 2) + 1; i++) {
			this.setResults(opponentIndex, i + 1, this.r.getWin_point());
			this.setResults(playerIndex, i + 1, 0);
		}
	}

	/**
	 * Refetchuje punkty w meczu
	 */

	public void refetch() {
		// Replaces only the set scores from the database; the in-memory rallies stay as they were.
		this.ms = this.db.getMatchSets(this.getBase().get_id());
	}

	public String getSubtitle() {
		String r = this.getBase().getCategory();
		// Builds a label from the place fought for and its maximum. -1 gives a fixed tag, and max
		// minus 1 gives the final (place 1 of 2) or a numbered place (place 3 of 4). Place 1 of 4
		// gives the semifinal, place 1 of 8 the quarterfinal, and any other pair prints as
		// place-max.
		if (this.getBase().getFight_for_place() != 0) {
			if (this.getBase().getFight_for_place() == -1) {
				r += " [forrunda]";
			} else if (this.getBase().getFight_for_place() == this
					.getBase().getFight_for_place_max() - 1) {
				if (this.getBase().getFight_for_place() == 1) {
					r += " ["
							+ B5Application.context.getResources()
									.getString(R.string.place_final) + "]";
				} else {
					r += " ["
							+ String.format(
									B5Application.context.getResources()
											.getString(R.string.place_X),
									"" + this.getBase().getFight_for_place()
											+ Numbers.getOrdinalFor(this
													.getBase()
													.getFight_for_place()))
							+ "]";
				}
			} else if (this.getBase().getFight_for_place() == 1
					&& this.getBase().getFight_for_place_max() == 4) {
				r += " ["
						+ B5Application.context.getResources()
								.getString(R.string.place_semifinal) + "]";
			} else if (this.getBase().getFight_for_place() == 1
					&& this.getBase().getFight_for_place_max() == 8) {
				r += " ["
						+ B5Application.context.getResources().getString(
								R.string.place_quarterfinal) + "]";
			} else {
				r += " [" + this.getBase().getFight_for_place() + "-"
						+ this.getBase().getFight_for_place_max() + "]";
			}
		} else if (this.getBase().getFight_for_place() == 0
				&& this.getBase().getFight_for_place_max() == 0) {
			r += " [" + this.getBase().getComments() + "]";
		} else {
			r += " ";
		}
		r += " - " + Rule.getText(this.getRule(), this.getBase().getDiscipline_id());
		return r;
	}

}
