/*
 * Keeps the local SQLite data for courts, rules, players, teams, league rounds and groups,
 * tournaments with their categories and courts, matches with their players, sets and points, and a
 * table of cached ad hashes. All methods share the db field. Read methods fetch a readable
 * connection from the helper and store it there, while the add, update and delete methods use
 * whatever it holds. So a caller opens it first, normally with beginTransaction, makes its writes
 * and ends with commit or rollback. Rows have a local _id and an external_id; getIds maps the
 * second to the first, and a synced value of 0 on matches, sets and points keeps them in the
 * getNoSynced results until the matching UpdateAfterSync method writes 1. Reads build model
 * objects from cursor columns by position, so each index depends on the SELECT list or on the
 * table's column order.
 */
package pl.Bo5.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import pl.Bo5.R;
import pl.Bo5.model.MatchCollection;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.LeagueRound;
import pl.Bo5.model.base.LeagueRoundGroup;
import pl.Bo5.model.base.Match;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.MatchSet;
import pl.Bo5.model.base.MatchSetPoint;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Rule;
import pl.Bo5.model.base.Team;
import pl.Bo5.model.base.Tournament;
import pl.Bo5.model.base.TournamentCategory;
import pl.Bo5.model.base.TournamentCategoryMatch;
import pl.Bo5.model.base.TournamentCourt;
import pl.Bo5.model.data.DateFormat;

public class Database {

    /**
     * Connection used by every query and write. beginTransaction and clear set it to the writable
     * database, and each read method that calls the helper overwrites it with the readable one.
     * The add, update and delete methods, getMatchSets, getMatchSetPoints and adClear use it
     * without fetching, so it is null until one of the setting methods has run.
     */
    private SQLiteDatabase db;
    /**
     * Hands out connections; obtained from DatabaseHelper.getInstance in the constructor and
     * closed in finalize.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Only stores the helper and opens no connection, so db stays null until beginTransaction,
     * clear or a read method runs.
     */
    public Database(Context contextSet){
        this.databaseHelper = DatabaseHelper.getInstance(contextSet);
    }

    /**
     * Called by the garbage collector when this object is reclaimed; after the superclass step it
     * closes the helper taken from DatabaseHelper.getInstance.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        databaseHelper.close();
    }

    /**
     * Opens a transaction on the writable database and keeps that connection in db, so the add,
     * update and delete methods that follow write inside it. Each call has to be closed by commit
     * or rollback on the same object.
     */
    public void beginTransaction(){
        this.db = databaseHelper.getWritableDatabase();
        this.db.beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it; endTransaction alone would discard the
     * changes, which is what rollback relies on. Needs a transaction opened by beginTransaction on
     * the connection still held in db.
     */
    public void commit(){
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }

    /**
     * Ends the transaction without marking it successful, so every change since beginTransaction
     * is discarded. Outside a transaction it does nothing.
     */
    public void rollback(){
        if(this.db.inTransaction()) this.db.endTransaction();
    }

    /**
     * Empties the stored tables while keeping the schema. It fetches the writable database,
     * collects the table names first and only then deletes all rows from each, except the three
     * tables skipped below.
     */
    public void clear(){
        this.db = databaseHelper.getWritableDatabase();
        List<String> tables = new ArrayList<String>();
        // Column 1 of sqlite_master is the object name; the type filter leaves out indexes, views
        // and triggers.
        Cursor c = this.db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';",null);
        c.moveToFirst();
        while ( !c.isAfterLast() ) {
            String s = c.getString(1);
            // android_metadata and sqlite_sequence are Android and SQLite bookkeeping tables, so
            // any AUTOINCREMENT counters kept in sqlite_sequence are not reset; ad_cached is kept
            // so cached ad hashes survive, and adClear empties it separately.
            if(!s.equals("android_metadata") && !s.equals("sqlite_sequence") && !s.equals("ad_cached"))
              tables.add(s);
            c.moveToNext();
        }
        c.close();
        for (String table : tables) {
            // DELETE keeps each table and its columns, so nothing has to be recreated afterwards;
            // the names come from sqlite_master, not from callers.
            this.db.execSQL("DELETE FROM " + table);
        }
        // VACUUM cannot run inside a transaction, so within one the deletes stay part of it and
        // can be rolled back. Outside one it rebuilds the file so that the space freed by the
        // deletes is given back.
        if(!this.db.inTransaction()) this.db.execSQL("VACUUM");
    }

    /**
     * Inserts a court through the connection already held in db, so a writable one must be open.
     * Returns the new row id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert does.
     */
    public long courtAdd(Court court){
        ContentValues values = new ContentValues();
        values.put("external_id", court.getExternal_id());
        values.put("name", court.getName());
        values.put("full_name", court.getFullName());
        return this.db.insert("court", null, values);
    }

    /**
     * getRule reads this row back with SELECT * by position, taking these values in this order
     * after _id, so the table's column order has to match it. Returns the new row id or -1.
     */
    public long ruleAdd(Rule rule){
        ContentValues values = new ContentValues();
        values.put("external_id", rule.getExternal_id());
        values.put("max_set", rule.getMax_set());
        values.put("win_point", rule.getWin_point());
        values.put("points_ahead", rule.getPoints_ahead());
        values.put("play_all_set", rule.getPlay_all_set());
        values.put("tiebreak", rule.getTiebreak());
        values.put("tiebreak_max_point", rule.getTiebreak_max_point());
        values.put("json", rule.getJson());
        return this.db.insert("rule", null, values);
    }

    /**
     * Looks a rule up by local _id and returns null when no row matches. Columns 0 to 7 are read
     * as ints and column 8 as the json text; adding or reordering table columns shifts every one
     * of them.
     */
    public Rule getRule(int id) {
        Rule rule = null;
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM rule WHERE _id = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() ) {
            rule = new Rule(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getInt(2),
                cursor.getInt(3),
                cursor.getInt(4),
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getString(8)
           );
        }
        cursor.close();
        return rule;
    }

    /**
     * Inserts only the team row; its members are linked one at a time with teamPlayerAdd.
     */
    public long teamAdd(Team team){
        ContentValues values = new ContentValues();
        values.put("external_id", team.getExternal_id());
        values.put("name", team.getName());
        return this.db.insert("team", null, values);
    }

    /**
     * Links a player to a team in team_player using the team's local _id, so the team must already
     * be stored and carry that id. The match queries join tp.player_id to players._id, so
     * playersId must be a local player _id.
     */
    public long teamPlayerAdd(Team team, int playersId){
        ContentValues values = new ContentValues();
        values.put("team_id", team.get_id());
        values.put("player_id", playersId);
        return this.db.insert("team_player", null, values);
    }

    /**
     * Returns the team by local _id, or null, reading _id, external_id and name by position.
     */
    public Team getTeam(int id) {
        Team team = null;
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM team WHERE _id = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() ) {
            team = new Team(
               cursor.getInt(0),
               cursor.getInt(1),
               cursor.getString(2)
            );
        }
        cursor.close();
        return team;
    }

    /**
     * Writes to the players table, which getPlayers, getPlayer and the match queries read back by
     * position as _id, external_id, name, surname, sex and country.
     */
    public long playerAdd(Player player){
        ContentValues values = new ContentValues();
        values.put("external_id", player.getExternal_id());
        values.put("name", player.getName());
        values.put("surname", player.getSurname());
        values.put("sex", player.getSex());
        values.put("country", player.getCountry());
        return this.db.insert("players", null, values);
    }

    /**
     * Lists each player who takes part in at least one match of the given league round group. The
     * join yields one row per match the player plays, and GROUP BY players._id folds them into
     * one. Players who are in a match only through a team are not found, since the join goes
     * through match_players.players_id.
     */
    public List<Player> getPlayers(int league_round_groups_id) {
        this.db = databaseHelper.getReadableDatabase();
        List<Player> playerList = new ArrayList<Player>();
        // COLLATE LOCALIZED is Android's locale-aware collation, so surnames sort as in the device
        // language, with the first name breaking ties.
        Cursor cursor = db.rawQuery("SELECT players.* FROM matches" +
                " INNER JOIN match_players ON (match_players.matches_id = matches._id)" +
                " INNER JOIN players ON (players._id = match_players.players_id)" +
                " WHERE matches.league_round_groups_id = ?" +
                " GROUP BY players._id" +
                " ORDER BY players.surname COLLATE LOCALIZED, players.name COLLATE LOCALIZED", new String[]{String.valueOf(league_round_groups_id)});
        if (cursor.moveToFirst() ) {
            do {
                Player player = new Player(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5)
                );
                playerList.add(player);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return playerList;
    }

    /**
     * Returns one player by local _id, or null when none matches; the column positions are the
     * same as in getPlayers.
     */
    public Player getPlayer(int id) {
        Player player = null;
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM players WHERE _id = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() ) {
            player = new Player(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5)
            );
        }
        cursor.close();
        return player;
    }

    /**
     * The remote id of the round goes in external_league_round_id, the column
     * getLeagueRoundByExternalId searches.
     */
    public long leagueRoundAdd(LeagueRound leagueRound){
        ContentValues values = new ContentValues();
        values.put("external_league_round_id", leagueRound.getExternal_league_round_id());
        values.put("name", leagueRound.getName());
        values.put("league_season_name", leagueRound.getLeague_season_name());
        values.put("league_name", leagueRound.getLeague_name());
        values.put("count_to_ranking", leagueRound.getCount_to_ranking());
        values.put("status", leagueRound.getStatus());
        values.put("players_sort", leagueRound.getPlayers_sort());
        values.put("type", leagueRound.getType());
        return this.db.insert("league_rounds", null, values);
    }

    /**
     * Returns every league round in table order, with no filter or sort; the list is empty when
     * the table is.
     */
    public List<LeagueRound> getLeagueRounds() {
        this.db = databaseHelper.getReadableDatabase();
        List<LeagueRound> leagueRoundList = new ArrayList<LeagueRound>();
        Cursor cursor = db.rawQuery("SELECT * FROM league_rounds", null);
        if (cursor.moveToFirst() ) {
            do {
                LeagueRound leagueRound = new LeagueRound(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getString(7),
                        cursor.getInt(8)
                );
                leagueRoundList.add(leagueRound);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return leagueRoundList;
    }

    /**
     * Returns the first round whose external_league_round_id matches, or null. The loop walks
     * every matching row, but only the first one builds an object, so duplicates are ignored.
     */
    public LeagueRound getLeagueRoundByExternalId(int external_id) {
        this.db = databaseHelper.getReadableDatabase();
        LeagueRound leagueRound = null;
        Cursor cursor = db.rawQuery("SELECT * FROM league_rounds WHERE external_league_round_id = ?", new String[]{String.valueOf(external_id)});
        if (cursor.moveToFirst()) {
            do {
                if(leagueRound == null) {
                    leagueRound = new LeagueRound(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getString(7),
                            cursor.getInt(8)
                    );
                }
            } while (cursor.moveToNext());
        }
        return leagueRound;
    }

    /**
     * Stores a group linked to its league round by the round's local _id, which
     * getLeagueRoundGroups filters on.
     */
    public long leagueRoundGroupAdd(LeagueRoundGroup leagueRoundGroup){
        ContentValues values = new ContentValues();
        values.put("external_id", leagueRoundGroup.getExternal_id());
        values.put("league_rounds_id", leagueRoundGroup.getLeague_rounds_id());
        values.put("name", leagueRoundGroup.getName());
        values.put("courts", leagueRoundGroup.getCourts());
        values.put("max_set", leagueRoundGroup.getMax_set());
        values.put("rule_id", leagueRoundGroup.getRule_id());
        return this.db.insert("league_round_groups", null, values);
    }

    /**
     * Returns the groups of one league round by its local _id, sorted by name as text in ascending
     * order, so a group named "10" comes before one named "2".
     */
    public List<LeagueRoundGroup> getLeagueRoundGroups(int league_rounds_id, boolean desc) {
        this.db = databaseHelper.getReadableDatabase();
        List<LeagueRoundGroup> leagueRoundGroupList = new ArrayList<LeagueRoundGroup>();
        Cursor cursor = db.rawQuery("SELECT * FROM league_round_groups WHERE league_rounds_id = ?  ORDER BY name ASC", new String[]{String.valueOf(league_rounds_id)});
        if (cursor.moveToFirst() ) {
            do {
                LeagueRoundGroup leagueRoundGroup = new LeagueRoundGroup(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6)
                );
                leagueRoundGroupList.add(leagueRoundGroup);
            } while (cursor.moveToNext());
        }
        return leagueRoundGroupList;
    }

    /**
     * Changes only the description and sets synced to 0, so getNoSyncedMatch reports the match
     * again. Returns the number of rows updated, which is 0 when the _id is unknown.
     */
    public long matchDescSave(Match match){
        ContentValues values = new ContentValues();
        values.put("synced", 0);
        values.put("desc", match.getDesc());
        return this.db.update("matches", values, "_id = ?", new String[]{String.valueOf(match.get_id())});
    }

    /**
     * @param synced sync flag stored when an existing match is updated; new matches are stored as synced
     */
    public long matchAoU(Match match, int synced){
        // Adds the match when its _id is 0 or less and otherwise updates that row. The return
        // value is the new row id on insert but the count of updated rows on update.
        ContentValues values = new ContentValues();
        values.put("external_id", match.getExternal_id());
        values.put("league_round_groups_id", match.getLeague_round_groups_id());

        values.put("discipline_id", match.getDiscipline_id());
        values.put("status", match.getStatus());
        values.put("current_set", match.getCurrentSet());
        values.put("current_set_ordinal_number", match.getCurrentOrdinalNumber());
        // start and end are stored as text through DateFormat.toString; the read methods pass that
        // text back unparsed to the Match constructor.
        values.put("start", DateFormat.toString(match.getStart()));
        values.put("end", DateFormat.toString(match.getEnd()));
        values.put("duration", match.getDuration());
        values.put("court_id", match.getCourtId());
        values.put("rule_id", match.getRule_id());
        values.put("fight_for_place", match.getFight_for_place());
        values.put("fight_for_place_max", match.getFight_for_place_max());
        values.put("category", match.getCategory());
        values.put("comments", match.getComments());
        values.put("racket", match.getRacket());
        values.put("type", match.getType());
        values.put("desc", match.getDesc());
        // Only a positive _id counts as an existing row. The update overwrites every column listed
        // above with the Match's current values.
        if(match.get_id() > 0) {
            values.put("synced", synced);
            return this.db.update("matches", values, "_id = ?", new String[]{String.valueOf(match.get_id())});
        }
        // A new row is stored as already synced, so getNoSyncedMatch skips it until an update or
        // matchDescSave writes 0.
        values.put("synced", "1");
        return this.db.insert("matches", null, values);
    }

    public long matchDelete(int external_id){
        // Deletes by the remote external_id, not the local _id. Finished rows, the ones the
        // completed filter of getMatchesByTournamentAndCourt selects, are kept. Returns the
        // number of rows deleted.
        return this.db.delete("matches", "external_id = ? AND status != ?", new String[]{String.valueOf(external_id), String.valueOf(Match.STATUS_FINISHED)});
    }

    /**
     * Loads one match without players or sets, or returns null if the _id is unknown. desc is not
     * selected and the Match gets an empty string for it, so writing this object back with
     * matchAoU stores an empty desc.
     */
    public Match getBaseMatch(int id) {
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " +
                "matches._id, " +
                "matches.external_id, " +
                "matches.league_round_groups_id, " +
                "matches.discipline_id," +
                "matches.status, " +
                "matches.current_set," +
                "matches.current_set_ordinal_number, " +
                "matches.court_id," +
                "matches.start, " +
                "matches.end," +
                "matches.duration, " +
                "matches.rule_id, " +
                "matches.fight_for_place, " +
                "matches.fight_for_place_max, " +
                "matches.category, " +
                "matches.comments, " +
                "matches.racket, " +
                "matches.type" +
                " FROM matches" +
                " WHERE matches._id = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() ) {
            Match match = new Match(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getInt(10),
                    cursor.getInt(11),
                    cursor.getInt(12),
                    cursor.getInt(13),
                    cursor.getString(14),
                    cursor.getString(15),
                    cursor.getInt(16),
                    cursor.getString(17),
                    ""
            );
            cursor.close();
            return match;
        }
        cursor.close();
        return null;
    }

    /**
     * Builds the full match model with its players and sets. Returns null when the match is
     * unknown or has no match_players row, because the first join is an inner join. getTeam must
     * not be null, since it is unboxed in the first branch test. When it is true, team members are
     * listed as plain players without their Team; res supplies the label for racket-numbered
     * players.
     */
    public pl.Bo5.model.Match getMatch(int id, Boolean getTeam, Resources res) {
        Match m = null;
        pl.Bo5.model.Match match = null;
        this.db = databaseHelper.getReadableDatabase();
        // Returns one row per match_players row, and for a team row one row per member found
        // through team_player. Example: a singles match gives two rows, while a doubles match of
        // two two-player teams gives four, each with the team columns filled and p2 set to one
        // member.
        Cursor cursor = db.rawQuery("SELECT " +
                "matches._id, " +
                "matches.external_id, " +
                "matches.league_round_groups_id, " +
                "matches.discipline_id," +
                "matches.status, " +
                "matches.current_set," +
                "matches.current_set_ordinal_number, " +
                "matches.court_id," +
                "matches.start, " +
                "matches.end, " +
                "matches.duration, " +
                "matches.rule_id," +
                "mp._id, " +
                "p1._id, " +
                "p1.name, " +
                "p1.surname, " +
                "p1.sex, " +
                "mp.team_id, " +
                "p2._id, " +
                "p2.name, " +
                "p2.surname, " +
                "p2.sex, " +
                "p1.external_id, " +
                "p2.external_id, " +
                "matches.fight_for_place, " +
                "matches.fight_for_place_max, " +
                "matches.category, " +
                "matches.comments, " +
                "matches.racket, " +
                "t.name, " +
                "p1.country, " +
                "p2.country, " +
                "matches.type, " +
                "matches.desc" +
                " FROM matches" +
                " JOIN match_players mp ON mp.matches_id = matches._id" +
                " LEFT JOIN players p1 ON p1._id = mp.players_id" +
                " LEFT JOIN team t ON t._id = mp.team_id" +
                " LEFT JOIN team_player tp ON tp.team_id = t._id" +
                " LEFT JOIN players p2 ON p2._id = tp.player_id" +
                " WHERE matches._id = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            do {
                // Only the first row builds the match; later rows just add players. getMatchSets
                // runs on the db assigned above, which it needs because it does not fetch a
                // connection itself.
                if (match == null) {
                    m = new Match(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getInt(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getInt(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getInt(10),
                            cursor.getInt(11),
                            cursor.getInt(24),
                            cursor.getInt(25),
                            cursor.getString(26),
                            cursor.getString(27),
                            cursor.getInt(28),
                            cursor.getString(32),
                            cursor.getString(33)
                    );
                    match = new pl.Bo5.model.Match(this, m, this.getMatchSets(m.get_id()));
                }
                // With getTeam, every team row adds its member p2 without a Team object; rows
                // whose team_id is not above 0 fall through to the branches below.
                if(getTeam && cursor.getInt(17) > 0) {
                    match.addMatchPlayer(
                            new Player(
                                    cursor.getInt(18), cursor.getInt(23), cursor.getString(19), cursor.getString(20), cursor.getString(21), cursor.getString(31)
                            ),
                            new MatchPlayer(
                                    cursor.getInt(12), 0, cursor.getInt(18), cursor.getInt(17), m.get_id()
                            )
                    );
                } else if(cursor.getInt(13) > 0 && cursor.getInt(17) > 0) {
                    // The match_players row names both a player and a team. p1 is added with that
                    // team, whose external id is set to -1, and the p2 columns are ignored.
                    match.addMatchPlayer(
                            new Player(
                                    cursor.getInt(13), cursor.getInt(22), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(30)
                            ),
                            new MatchPlayer(
                                    cursor.getInt(12), 0, cursor.getInt(13), cursor.getInt(17), m.get_id()
                            ),
                            new Team(
                                    cursor.getInt(17), -1, cursor.getString(29)
                            )
                    );
                } else if(cursor.getInt(18) > 0 && cursor.getInt(17) > 0) {
                    // A team member with no direct player. When the match has a racket number
                    // above 0, the member is shown as "#" followed by that number, with the racket
                    // string resource as surname; for example, racket 7 gives "#7". Otherwise the
                    // stored names are used.
                    if(cursor.getInt(28) > 0) {
                        match.addMatchPlayer(
                                new Player(
                                        cursor.getInt(18), cursor.getInt(23), "#" + cursor.getString(28), res.getString(R.string.racket), cursor.getString(21), cursor.getString(31)
                                ),
                                new MatchPlayer(
                                        cursor.getInt(12), 0, cursor.getInt(18), cursor.getInt(17), m.get_id()
                                ),
                                new Team(
                                        cursor.getInt(17), -1, cursor.getString(29)
                                )
                        );
                    } else {
                        match.addMatchPlayer(
                                new Player(
                                        cursor.getInt(18), cursor.getInt(23), cursor.getString(19), cursor.getString(20), cursor.getString(21), cursor.getString(31)
                                ),
                                new MatchPlayer(
                                        cursor.getInt(12), 0, cursor.getInt(18), cursor.getInt(17), m.get_id()
                                ),
                                new Team(
                                        cursor.getInt(17), -1, cursor.getString(29)
                                )
                        );
                    }
                } else {
                    // Every remaining row, including each one whose team_id is not above 0, adds
                    // the direct player p1 with no Team.
                    match.addMatchPlayer(
                            new Player(
                                    cursor.getInt(13), cursor.getInt(22), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(30)
                            ),
                            new MatchPlayer(
                                    cursor.getInt(12), 0, cursor.getInt(13), cursor.getInt(17), m.get_id()
                            )
                    );
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return match;
    }

    /**
     * Collects the sets of one match into the two-level map the model takes. It uses db as the
     * caller left it, so a connection must already be open, as getMatch ensures. Example: match
     * players 11 and 12, each with sets 1 and 2, give {11: {1, 2}, 12: {1, 2}}; a match with no
     * sets gives an empty map.
     */
    public SparseArray<SparseArray<MatchSet>> getMatchSets(int match_id) {
        SparseArray<SparseArray<MatchSet>> matchSets = new SparseArray<SparseArray<MatchSet>>();
        Cursor cursorms = db.rawQuery("SELECT " +
                "matches._id, " +
                "match_players._id, " +
                "match_sets.*" +
                " FROM matches" +
                " INNER JOIN match_players" +
                " ON (match_players.matches_id = matches._id) " +
                " INNER JOIN match_sets" +
                " ON (match_sets.match_players_id = match_players._id) " +
                " WHERE matches._id = ?", new String[]{String.valueOf(match_id)});
        if (cursorms.moveToFirst()) {
            do {
                // match_sets.* starts at column 2, after the two ids, so these positions shift if
                // match_sets gains or reorders columns.
                MatchSet ms = new MatchSet(
                        cursorms.getInt(2), cursorms.getInt(3), cursorms.getInt(4), cursorms.getInt(6), cursorms.getInt(5), cursorms.getInt(7), cursorms.getString(8), cursorms.getString(9), cursorms.getInt(10)
                );
                // sets grouped by match player id, then by set number
                SparseArray<MatchSet> matchSets2 = matchSets.get(cursorms.getInt(1));
                if(matchSets2 == null) {
                    matchSets2 = new SparseArray<MatchSet>();
                    matchSets.put(cursorms.getInt(1), matchSets2);
                }
                // A second row with the same set number for one match player replaces the earlier
                // one in the inner map.
                matchSets2.put(ms.getSet_number(), ms);
            } while (cursorms.moveToNext());
        }
        cursorms.close();
        return matchSets;
    }

    /**
     * Returns the points of one set number across every match player of the match, in scoring
     * order. It uses db without fetching a connection, so one must already be open.
     */
    public List<MatchSetPoint> getMatchSetPoints(int match_id, int set_number) {
        List<MatchSetPoint> matchSetPoints = new ArrayList<MatchSetPoint>();
        // removed = 0 hides points soft-deleted by matchSetPointDelete or
        // removeMatchSetPointByMatchSetId; those rows stay in the table for
        // getNoSyncedMatchSetPoint.
        Cursor cursor = db.rawQuery("SELECT " +
                "match_set_point._id,  " +
                "match_sets._id, " +
                "match_players._id, " +
                "match_set_point.ordinal_number, " +
                "match_set_point.point, " +
                "match_set_point.point_kind_id, " +
                "match_set_point.serve_side, " +
                "match_set_point.second" +
                " FROM match_set_point" +
                " INNER JOIN match_sets" +
                " ON (match_sets._id = match_set_point.match_set_id) " +
                " INNER JOIN match_players" +
                " ON (match_players._id = match_sets.match_players_id) " +
                " WHERE match_players.matches_id = ? AND match_sets.set_number = ? AND removed = 0" +
                " ORDER BY match_set_point.ordinal_number ASC", new String[]{String.valueOf(match_id), String.valueOf(set_number)});
        if (cursor.moveToFirst()) {
            do {
                matchSetPoints.add(new MatchSetPoint(
                        cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(7)
                ));
            } while (cursor.moveToNext());
        }
        return matchSetPoints;
    }

    /**
     * Loads every match of a league round group into a MatchCollection in two passes: first the
     * players of each match, then their sets. A Match object is built for every joined row, so a
     * match with several player rows is handed to the collection several times.
     */
    public MatchCollection getMatches(int league_round_groups_id) {
        this.db = databaseHelper.getReadableDatabase();
        MatchCollection matchCollection = new MatchCollection();
        Cursor cursor = db.rawQuery("SELECT " +
                "matches._id, " +
                "matches.external_id, " +
                "matches.league_round_groups_id, " +
                "matches.discipline_id," +
                "matches.status, " +
                "matches.current_set," +
                "matches.current_set_ordinal_number, " +
                "matches.court_id," +
                "matches.start, " +
                "matches.end, " +
                "matches.duration, " +
                "matches.rule_id," +
                "mp._id, " +
                "p1._id, p1.name, p1.surname, p1.sex, " +
                "mp.team_id, " +
                "p2._id, p2.name, p2.surname, p2.sex," +
                "matches.fight_for_place, " +
                "matches.fight_for_place_max, " +
                "matches.category, " +
                "matches.comments, " +
                "matches.racket, " +
                "p1.country, " +
                "p2.country, " +
                "matches.type" +
                " FROM matches" +
                " JOIN match_players mp ON mp.matches_id = matches._id" +
                " LEFT JOIN players p1 ON p1._id = mp.players_id" +
                " LEFT JOIN team t ON t._id = mp.team_id" +
                " LEFT JOIN team_player tp ON tp.team_id = t._id" +
                " LEFT JOIN players p2 ON p2._id = tp.player_id" +
                " WHERE matches.league_round_groups_id = ? " , new String[]{String.valueOf(league_round_groups_id)});
        if (cursor.moveToFirst() ) {
            do {
                // The Match gets an empty desc, since that column is not selected here.
                Match match = new Match(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(22),
                        cursor.getInt(23),
                        cursor.getString(24),
                        cursor.getString(25),
                        cursor.getInt(26),
                        cursor.getString(29),
                        ""
                );
                // A row with a team records the member p2 under that team id. Player external ids
                // are not read in this method and are set to 0.
                if(cursor.getInt(17) > 0) {
                    matchCollection.addMatchPlayer(match, cursor.getInt(18), cursor.getInt(12), cursor.getInt(17));
                    matchCollection.addPlayer(
                            new Player(
                                    cursor.getInt(18), 0, cursor.getString(19), cursor.getString(20), cursor.getString(21), cursor.getString(28)
                            )
                    );
                }
                // Runs for every row with team 0, whether or not the team branch above ran, and
                // records the direct player columns of that row.
                matchCollection.addMatchPlayer(match, cursor.getInt(13), cursor.getInt(12), 0);
                matchCollection.addPlayer(
                        new Player(
                                cursor.getInt(13), 0, cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(27)
                        )
                );
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Second pass: every set of the group's matches, filed by match _id, match player _id and
        // set number. This MatchSet is built from six columns, without the start, end and duration
        // that getMatchSets reads.
        Cursor cursorms = db.rawQuery("SELECT " +
                "matches._id, " +
                "match_players._id, " +
                "match_sets.*" +
                " FROM matches" +
                " INNER JOIN match_players" +
                " ON (match_players.matches_id = matches._id) " +
                " INNER JOIN match_sets" +
                " ON (match_sets.match_players_id = match_players._id) " +
                " WHERE matches.league_round_groups_id = ?", new String[]{String.valueOf(league_round_groups_id)});
        if (cursorms.moveToFirst()) {
            do {
                MatchSet ms = new MatchSet(
                        cursorms.getInt(2), cursorms.getInt(3), cursorms.getInt(4), cursorms.getInt(6), cursorms.getInt(5), cursorms.getInt(7)
                );
                matchCollection.addMatchSet(cursorms.getInt(0), cursorms.getInt(1), ms.getSet_number(), ms);
            } while (cursorms.moveToNext());
        }
        cursorms.close();
        return matchCollection;
    }

    /**
     * Links a player or a team to a match. players_id and team_id are stored as given, and the
     * match queries decide for each row which one is filled by testing for values above 0.
     */
    public long matchPlayersAdd(MatchPlayer matchPlayers){
        ContentValues values = new ContentValues();
        values.put("external_id", matchPlayers.getExternal_id());
        values.put("players_id", matchPlayers.getPlayers_id());
        values.put("matches_id", matchPlayers.getMatch_id());
        values.put("team_id", matchPlayers.getTeam_id());
        return this.db.insert("match_players", null, values);
    }

    /**
     * Adds, updates or deletes one set depending on _id, points and synced. It returns a row id on
     * insert but a row count on update or delete.
     */
    public long matchSetsAoU(MatchSet matchSets){
        ContentValues values = new ContentValues();
        // external_id is written only when positive, so an update keeps a stored external id and
        // an insert leaves the column at its default.
        if(matchSets.getExternal_id() > 0) {
            values.put("external_id", matchSets.getExternal_id());
        }
        values.put("match_players_id", matchSets.getMatch_players_id());
        values.put("status", matchSets.getStatus());
        values.put("set_number", matchSets.getSet_number());
        values.put("points", matchSets.getPoints());
        values.put("synced", matchSets.getSynced());
        // start and end are written only when set, so an update with a null keeps the stored time
        // instead of clearing it.
        if(matchSets.getStart() != null) {
            values.put("start", DateFormat.toString(matchSets.getStart()));
        }
        if(matchSets.getEnd() != null) {
            values.put("end", DateFormat.toString(matchSets.getEnd()));
        }
        values.put("duration", matchSets.getDuration());
        if(matchSets.get_id() > 0) {
            // points == -1 on a synced set marks it for deletion
            if(matchSets.getPoints() == -1 && matchSets.getSynced() == 1) {
                return this.db.delete("match_sets", "_id = ?", new String[]{String.valueOf(matchSets.get_id())});
            }
            // An unsynced set with points -1 is updated like any other and stays visible to
            // getNoSyncedMatchSet; the same call deletes the row only once synced is 1.
            return this.db.update("match_sets", values, "_id = ?", new String[]{String.valueOf(matchSets.get_id())});
        }
        // With no positive _id a new row is inserted, and its id, or -1, is returned.
        return this.db.insert("match_sets", null, values);
    }

    /**
     * Stores the external id from a sync and marks the match synced, but only while its current
     * set position still equals current_set. The row's current_set and current_set_ordinal_number
     * are joined with a dot, so set 2 at ordinal 15 matches "2.15". If scoring has moved on to
     * "2.16", 0 rows change, external_id is not written and synced keeps its value, so a match at
     * 0 is reported again.
     */
    public long matchesUpdateAfterSync(int _id, int external_id, String current_set){
        ContentValues values = new ContentValues();
        values.put("external_id", external_id);
        values.put("synced", 1);
        return this.db.update("matches", values, "_id = ? AND current_set || '.' || current_set_ordinal_number = ?", new String[]{String.valueOf(_id), current_set});
    }

    /**
     * Marks one set synced and stores its external id without any condition, unlike the match
     * version; returns the number of rows updated.
     */
    public long matchSetsUpdateAfterSync(int _id, int external_id){
        ContentValues values = new ContentValues();
        values.put("external_id", external_id);
        values.put("synced", 1);
        return this.db.update("match_sets", values, "_id = ?", new String[]{String.valueOf(_id)});
    }

    /**
     * Marks one point synced, and also stores external_id when it is positive; otherwise the
     * stored id is kept. Any exception from the update is printed and the method returns 0, the
     * same value as when no row has that _id.
     */
    public long matchSetPointUpdateAfterSync(int _id, int external_id){
        ContentValues values = new ContentValues();
        if(external_id > 0) {
            values.put("external_id", external_id);
        }
        values.put("synced", 1);
        long response = 0;
        try {
            response = this.db.update("match_set_point", values, "_id=?", new String[]{_id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Adds a point or, for a positive _id, overwrites it, returning the new row id or the number
     * of rows updated. synced is taken from the point, so a new local point has to carry 0 to be
     * returned by getNoSyncedMatchSetPoint.
     */
    public long matchSetPointsAdd(MatchSetPoint matchSetPoint){
        ContentValues values = new ContentValues();
        if(matchSetPoint.getExternal_id() > 0) {
            values.put("external_id", matchSetPoint.getExternal_id());
        }
        values.put("match_set_id", matchSetPoint.getMatch_set_id());
        values.put("players_id", matchSetPoint.getPlayers_id());
        values.put("ordinal_number", matchSetPoint.getOrdinal_number());
        values.put("point", matchSetPoint.getPoint());
        values.put("point_kind_id", matchSetPoint.getKind());
        values.put("serve_side", matchSetPoint.getServeSide());
        values.put("second", matchSetPoint.getSecond());
        values.put("synced", matchSetPoint.getSynced());
        if(matchSetPoint.get_id() > 0) {
            return this.db.update("match_set_point", values, "_id = ?", new String[]{String.valueOf(matchSetPoint.get_id())});
        }
        return this.db.insert("match_set_point", null, values);
    }

    /**
     * Soft delete: the row stays with removed 1, so getMatchSetPoints skips it, and synced 0 makes
     * it appear among the unsynced points flagged with setRemoved.
     */
    public void matchSetPointDelete(MatchSetPoint matchSetPoint){
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        values.put("synced", 0);
        this.db.update("match_set_point", values, "_id = ?", new String[]{String.valueOf(matchSetPoint.get_id())});
    }

    /**
     * The same soft delete for every point of one set, chosen by the set's local _id; a set with
     * no points changes nothing.
     */
    public void removeMatchSetPointByMatchSetId(int matchSetId) {
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        values.put("synced", 0);
        this.db.update("match_set_point", values, "match_set_id = ?", new String[]{String.valueOf(matchSetId)});
    }

    /**
     * Returns every match with synced 0; the LEFT JOIN keeps matches that have no court row.
     */
    public List<Match> getNoSyncedMatch() {
        this.db = databaseHelper.getReadableDatabase();
        List<Match> matchtList = new ArrayList<Match>();
        Cursor cursor = db.rawQuery("SELECT " +
                "matches._id, " +
                "matches.external_id, " +
                "matches.league_round_groups_id, " +
                "matches.discipline_id," +
                "matches.status, " +
                "matches.current_set," +
                "matches.current_set_ordinal_number, " +
                "matches.court_id," +
                "matches.start, " +
                "matches.end, " +
                "matches.duration, " +
                "matches.rule_id, " +
                "matches.fight_for_place, " +
                "matches.fight_for_place_max, " +
                "matches.category, " +
                "matches.comments, " +
                "matches.racket, " +
                "court.external_id, " +
                "matches.type," +
                "matches.desc" +
                " FROM matches" +
                " LEFT JOIN court ON court._id = matches.court_id" +
                " WHERE synced = 0 ", null);
        if (cursor.moveToFirst() ) {
            do {
                Match match = new Match(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getInt(13),
                        cursor.getString(14),
                        cursor.getString(15),
                        cursor.getInt(16),
                        cursor.getString(18),
                        cursor.getString(19)
                );
                // The joined court's external id is kept beside the local court_id already passed
                // to the constructor from column 7.
                match.setCourtExternalId(cursor.getInt(17));
                matchtList.add(match);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return matchtList;
    }

    /**
     * Returns each set with synced 0. The third value is match_players.external_id, not the local
     * match_players_id, so the MatchSet carries the external reference of its player row. Sets
     * whose match_players row is gone are dropped by the inner join.
     */
    public List<MatchSet> getNoSyncedMatchSet() {
        this.db = databaseHelper.getReadableDatabase();
        List<MatchSet> matchSetList = new ArrayList<MatchSet>();
        Cursor cursor = db.rawQuery("SELECT " +
                "match_sets._id, " +
                "match_sets.external_id, " +
                "match_players.external_id, " +
                "match_sets.set_number, " +
                "match_sets.status, " +
                "match_sets.points, " +
                "match_sets.start, " +
                "match_sets.end, " +
                "match_sets.duration" +
                " FROM match_sets" +
                " INNER JOIN match_players ON (match_sets.match_players_id = match_players._id)" +
                " WHERE match_sets.synced = 0", null);
        if (cursor.moveToFirst() ) {
            do {
                MatchSet ms = new MatchSet(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8)
                );
                matchSetList.add(ms);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return matchSetList;
    }

    /**
     * Returns each point with synced 0, soft-deleted ones included. The LEFT JOIN on players keeps
     * points without a player row, while the plain JOIN on match_sets drops points whose set row
     * is gone.
     */
    public List<MatchSetPoint> getNoSyncedMatchSetPoint() {
        this.db = databaseHelper.getReadableDatabase();
        List<MatchSetPoint> list = new ArrayList<MatchSetPoint>();
        Cursor cursor = db.rawQuery("SELECT " +
                "match_set_point._id, " +
                "match_set_point.external_id," +
                "match_set_point.match_set_id, " +
                "players.external_id," +
                "match_set_point.ordinal_number, " +
                "match_set_point.point," +
                "match_set_point.point_kind_id, " +
                "match_set_point.serve_side," +
                "match_set_point.removed, " +
                "match_sets.external_id, " +
                "match_set_point.second" +
                " FROM match_set_point" +
                " JOIN match_sets ON match_sets._id = match_set_point.match_set_id" +
                " LEFT JOIN players ON players._id = match_set_point.players_id" +
                " WHERE match_set_point.synced = 0", null);
        if (cursor.moveToFirst() ) {
            do {
                // The argument order differs from the SELECT list: after the local set id comes
                // match_sets.external_id (column 9), then players.external_id (column 3), and the
                // rest follow in order.
                MatchSetPoint msp = new MatchSetPoint(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(9),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getString(7),
                        cursor.getInt(10)
                );
                // removed is not a constructor argument, so a soft-deleted point is flagged after
                // it is built.
                if(cursor.getInt(8) == 1) {
                    msp.setRemoved();
                }
                list.add(msp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Stores a tournament. Its categories, courts and category-to-match links are added by the
     * methods below, keyed by the tournament's local _id.
     */
    public long tournamentAdd(Tournament tournament){
        ContentValues values = new ContentValues();
        values.put("name", tournament.getName());
        values.put("external_id", tournament.getExternal_id());
        values.put("score_layout", tournament.getScore_layout());
        values.put("international", tournament.getInternational());
        return this.db.insert("tournament", null, values);
    }

    /**
     * Returns the tournament with this local _id, or null; only the first matching row is used.
     */
    public Tournament getTournament(int id) {
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tournament WHERE _id = ?", new String[]{String.valueOf(id)});
        Tournament tournament = null;
        if (cursor.moveToFirst() ) {
            do {
                if(tournament == null) {
                    tournament = new Tournament(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getInt(3),
                            cursor.getInt(4)
                    );
                }
            } while (cursor.moveToNext());
        }
        return tournament;
    }

    /**
     * Returns all tournaments in table order; the list is empty when there are none.
     */
    public List<Tournament> getTournaments() {
        this.db = databaseHelper.getReadableDatabase();
        List<Tournament> tournamentList = new ArrayList<Tournament>();
        Cursor cursor = db.rawQuery("SELECT * FROM tournament", null);
        if (cursor.moveToFirst() ) {
            do {
                Tournament tournament = new Tournament(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4)
                );
                tournamentList.add(tournament);
            } while (cursor.moveToNext());
        }
        return tournamentList;
    }
    
    /**
     * Stores a category under the tournament's local _id, which getTournamentCategories and
     * getMatchesByTournamentAndCourt filter on.
     */
    public long tournamentCategoryAdd(TournamentCategory tournamentCategory){
        ContentValues values = new ContentValues();
        values.put("external_id", tournamentCategory.getExternal_id());
        values.put("tournament_id", tournamentCategory.getTournament_id());
        values.put("name", tournamentCategory.getName());
        return this.db.insert("tournament_category", null, values);
    }

    /**
     * Returns the categories of one tournament in table order; the list is empty when there are
     * none.
     */
    public List<TournamentCategory> getTournamentCategories(int tournament_id) {
        this.db = databaseHelper.getReadableDatabase();
        List<TournamentCategory> list = new ArrayList<TournamentCategory>();
        Cursor cursor = db.rawQuery("SELECT * FROM tournament_category WHERE tournament_id = ?", new String[]{String.valueOf(tournament_id)});
        if (cursor.moveToFirst() ) {
            do {
                TournamentCategory tournamentCategory = new TournamentCategory(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getString(3)
                );
                list.add(tournamentCategory);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * Links a category to a match by local ids. Only matches linked here are found by
     * getMatchesByTournamentAndCourt, whose query starts from this table.
     */
    public long tournamentCategoryMatchAdd(TournamentCategoryMatch tournamentCategoryMatch){
        ContentValues values = new ContentValues();
        values.put("external_id", tournamentCategoryMatch.getExternal_id());
        values.put("tournament_category_id", tournamentCategoryMatch.getTournament_category_id());
        values.put("match_id", tournamentCategoryMatch.getMatch_id());
        return this.db.insert("tournament_category_match", null, values);
    }

    /**
     * Loads the matches of one tournament on one court into a MatchCollection, either the ones
     * with status 100 or all the others. completed must not be null, since the ternary unboxes it.
     * Rows are sorted by status and then by start time as stored.
     */
    public MatchCollection getMatchesByTournamentAndCourt(int tournament_id, int court_id, Boolean completed) {
        this.db = databaseHelper.getReadableDatabase();
        MatchCollection matchCollection = new MatchCollection();
        // The status test is joined into the SQL text: completed true gives "matches.status = 100"
        // and false gives "matches.status != 100", while the two ids are bound as parameters.
        Cursor cursor = db.rawQuery("SELECT " +
                "matches._id, " +
                "matches.external_id, " +
                "matches.league_round_groups_id, " +
                "matches.discipline_id," +
                "matches.status, " +
                "matches.current_set," +
                "matches.current_set_ordinal_number, " +
                "matches.court_id," +
                "matches.start, " +
                "matches.end, " +
                "matches.duration, " +
                "matches.rule_id," +
                "mp._id, " +
                "p1._id, p1.external_id, p1.name, p1.surname, p1.sex, " +
                "mp.team_id, " +
                "p2._id, p2.external_id, p2.name, p2.surname, p2.sex," +
                "matches.fight_for_place, " +
                "matches.fight_for_place_max, " +
                "matches.category, " +
                "matches.comments, " +
                "matches.racket, " +
                "t.name, " +
                "p1.country, " +
                "p2.country, " +
                "matches.type" +
                " FROM tournament_category_match" +
                " JOIN tournament_category ON tournament_category._id = tournament_category_match.tournament_category_id" +
                " JOIN matches ON matches._id = tournament_category_match.match_id" +
                " JOIN match_players mp ON mp.matches_id = matches._id" +
                " LEFT JOIN players p1 ON p1._id = mp.players_id" +
                " LEFT JOIN team t ON t._id = mp.team_id" +
                " LEFT JOIN team_player tp ON tp.team_id = t._id" +
                " LEFT JOIN players p2 ON p2._id = tp.player_id" +
                " WHERE tournament_category.tournament_id = ? " +
                " AND matches.court_id = ? " +
                " AND matches.status " + (completed ? "" : "!") + "= 100 " +
                "ORDER BY matches.status ASC, matches.start ASC",
                new String[]{String.valueOf(tournament_id), String.valueOf(court_id)}
        );
        if (cursor.moveToFirst() ) {
            do {
                // As in getMatches, a Match is built for each joined row and gets an empty desc.
                Match match = new Match(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(24),
                        cursor.getInt(25),
                        cursor.getString(26),
                        cursor.getString(27),
                        cursor.getInt(28),
                        cursor.getString(32),
                        ""
                );
                // A row with a direct player adds p1 with its external id and the row's team id.
                // Otherwise the entry is a team member, so the match is flagged as a team match
                // and p2 is added instead.
                if(cursor.getInt(13) > 0) {
                    matchCollection.addMatchPlayer(match, cursor.getInt(13), cursor.getInt(12), cursor.getInt(18));
                    matchCollection.addPlayer(
                            new Player(
                                    cursor.getInt(13), cursor.getInt(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(30)
                            )
                    );
                } else {
                    match.setIsTeamMatch(true);
                    matchCollection.addMatchPlayer(match, cursor.getInt(19), cursor.getInt(12), cursor.getInt(18));
                    matchCollection.addPlayer(
                            new Player(
                                    cursor.getInt(19), cursor.getInt(20), cursor.getString(21), cursor.getString(22), cursor.getString(23), cursor.getString(31)
                            )
                    );
                }
                // Each row with a team also records that team, with external id 0 and the joined
                // team name.
                if(cursor.getInt(18) > 0) {
                    matchCollection.addTeam(
                            new Team(
                                    cursor.getInt(18), 0, cursor.getString(29)
                            )
                    );
                }
            } while (cursor.moveToNext());
        }
        return matchCollection;
    }

    /**
     * Links a court to a tournament by local ids, the pair that getTournamentCourts joins on.
     */
    public long tournamentCourtAdd(TournamentCourt tournamentCourt){
        ContentValues values = new ContentValues();
        values.put("tournament_id", tournamentCourt.getTournamentId());
        values.put("court_id", tournamentCourt.getCourtId());
        return this.db.insert("tournament_court", null, values);
    }

    /**
     * Returns the courts of one tournament, reading _id, external_id, name and full_name by
     * position.
     */
    public List<Court> getTournamentCourts(int tournament_id) {
        this.db = databaseHelper.getReadableDatabase();
        List<Court> list = new ArrayList<Court>();
        // c.name + 0 turns the name into a number for sorting, so "2" comes before "10". Names
        // without a leading number all count as 0 and sort together.
        Cursor cursor = db.rawQuery("SELECT c.* FROM tournament_court" +
                " tc JOIN court" +
                " c ON c._id = tc.court_id" +
                " WHERE tc.tournament_id = ? ORDER BY c.name + 0", new String[]{String.valueOf(tournament_id)});
        if (cursor.moveToFirst() ) {
            do {
                Court court = new Court(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3)
                );
                list.add(court);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * Looks a court up by its local _id.
     */
    public Court getCourt(int id) {
        return getCourt(id, "_id");
    }

    /**
     * Returns the first court whose column named by field equals id, or null. field is joined into
     * the SQL text as a column name, so it must be a real column of court; only the id is bound.
     * The Court's external id is set to 0, not read from the row.
     */
    public Court getCourt(int id, String field) {
        Court court = null;
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM court WHERE " + field + " = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() ) {
            do {
                if(court == null) {
                    court = new Court(
                            cursor.getInt(0),
                            0,
                            cursor.getString(2),
                            cursor.getString(3)
                    );
                }
            } while (cursor.moveToNext());
        }
        return court;
    }

    /**
     * Maps external_id to local _id for every row of the given table.
     */
    public SparseArray<Integer> getIds(String table) {
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, external_id FROM " + table, null);
        SparseArray<Integer> data = new SparseArray<Integer>();
        if (cursor.moveToFirst() ) {
            do {
                // A later row with the same external_id overwrites an earlier one, so each key
                // keeps the last _id read. Example: rows (_id 5, external_id 120) and (_id 6,
                // external_id 121) give {120: 5, 121: 6}. table is put into the SQL as given and
                // must have both columns.
                data.put(cursor.getInt(1), cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    /**
     * Records a hash in ad_cached, the table that clear leaves alone; returns the row id or -1.
     */
    public long adAdd(String hash){
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        return this.db.insert("ad_cached", null, values);
    }

    /**
     * Deletes every row with this hash and returns how many rows were removed.
     */
    public long adDelete(String hash){
        return this.db.delete("ad_cached", "hash = ?", new String[]{String.valueOf(hash)});
    }

    /**
     * True when at least one row holds this hash. It fetches the readable connection itself, so no
     * transaction is needed.
     */
    public Boolean adExist(String hash) {
        this.db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ad_cached WHERE hash = ?", new String[]{String.valueOf(hash)});
        if (cursor.moveToFirst() ) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Empties ad_cached, the table that clear skips. It runs on db as already set, so a connection
     * must be open.
     */
    public void adClear() {
        this.db.execSQL("DELETE FROM ad_cached");
    }
}
