/*
 * Opens the app's local SQLite database "Bo5.db". onCreate builds every table, and a change of
 * DATABASE_VERSION makes onUpgrade drop every user table and build them again, so all local data
 * is lost. getInstance hands out one shared helper bound to the application context. clearDatabase
 * can also be called on its own with any open database; it finds the tables through sqlite_master
 * instead of a fixed list.
 */
package pl.Bo5.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Bo5.db";
    /**
     * Changing this number makes the next open run onUpgrade, which wipes and recreates the
     * schema.
     */
    public static final int DATABASE_VERSION = 23;
    private static DatabaseHelper mInstance = null;
    /**
     * The first call creates the helper; later calls return that same instance and ignore their
     * ctx.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            // The application context keeps the shared helper from holding on to the calling
            // component.
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.w(DatabaseHelper.class.getName(), "Created database ");

        // Most tables pair a local _id with an external_id that is nullable but UNIQUE. SQLite
        // lets many NULLs share a UNIQUE column, so rows with no server id can coexist.
        database.execSQL("CREATE TABLE players (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE" +
                ",name TEXT NOT NULL" +
                ",surname TEXT NOT NULL" +
                ",sex TEXT NOT NULL" +
                ",country TEXT NOT NULL" +
                ")");

        // Here the server id column is external_league_round_id rather than external_id.
        database.execSQL("CREATE TABLE league_rounds (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_league_round_id INTEGER NULL UNIQUE" +
                ",name TEXT NOT NULL" +
                ",league_season_name TEXT NOT NULL" +
                ",league_name TEXT NOT NULL" +
                ",count_to_ranking INTEGER DEFAULT 0" +
                ",status INTEGER DEFAULT 0" +
                ",players_sort TEXT NULL" +
                ",type INTEGER DEFAULT 0" +
                ")");

        // Groups point to their round by league_rounds_id. No FOREIGN KEY is declared, so that
        // link and the others are kept only by the code that writes them.
        database.execSQL("CREATE TABLE league_round_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE" +
                ",league_rounds_id INTEGER NOT NULL" +
                ",name TEXT NOT NULL" +
                ",courts TEXT NOT NULL" +
                ",max_set INTEGER DEFAULT 5" +
                ",rule_id INTEGER NULL" +
                ")");

        // A match refers to its group, court and rule by id, and synced defaults to 0.
        database.execSQL("CREATE TABLE matches (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE" +
                ",league_round_groups_id INTEGER NULL" +
                ",discipline_id INTEGER DEFAULT 1" +
                ",court_id INTEGER NULL" +
                ",start DATETIME NULL" +
                ",end DATETIME NULL" +
                ",duration INTEGER NULL" +
                ",current_set INTEGER NULL" +
                ",current_set_ordinal_number INTEGER NULL" +
                ",status INTEGER DEFAULT 0" +
                ",synced INTEGER DEFAULT 0" +
                ",rule_id INTEGER NULL" +
                ",fight_for_place INTEGER NULL" +
                ",fight_for_place_max INTEGER NULL" +
                ",category TEXT NULL" +
                ",comments TEXT NULL" +
                ",racket INTEGER DEFAULT 0" +
                ",type TEXT NULL" +
                ",desc TEXT NULL" +
                ")");

        // Links a match to a player or a team; both ids may be null, but matches_id is required.
        database.execSQL("CREATE TABLE match_players (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE" +
                ",players_id INTEGER NULL" +
                ",team_id INTEGER NULL" +
                ",matches_id INTEGER NOT NULL" +
                ")");

        // Set scores hang off a match_players row and carry their own set_number, points and
        // synced flag.
        database.execSQL("CREATE TABLE match_sets (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",match_players_id INTEGER NOT NULL" +
                ",status INTEGER DEFAULT 0" +
                ",set_number INTEGER DEFAULT 0" +
                ",points INTEGER DEFAULT 0" +
                ",start DATETIME NULL" +
                ",end DATETIME NULL" +
                ",duration INTEGER NULL" +
                ",synced INTEGER DEFAULT 0" +
                ")");

        // Unlike most tables, external_id here is not UNIQUE. Points carry an ordinal_number and a
        // removed flag next to synced.
        database.execSQL("CREATE TABLE match_set_point (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL DEFAULT NULL" +
                ",match_set_id INTEGER NOT NULL" +
                ",players_id INTEGER NULL" +
                ",ordinal_number INTEGER DEFAULT 0" +
                ",point INTEGER DEFAULT 0" +
                ",point_kind_id INTEGER DEFAULT 0" +
                ",serve_side TEXT NULL" +
                ",second INTEGER DEFAULT NULL" +
                ",removed INTEGER DEFAULT 0" +
                ",synced INTEGER DEFAULT 0" +
                ")");

        database.execSQL("CREATE TABLE tournament (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",name TEXT NOT NULL" +
                ",score_layout INTEGER DEFAULT 1" +
                ",international INTEGER DEFAULT 0" +
                ")");

        // Join table from tournaments to courts, with no server id of its own.
        database.execSQL("CREATE TABLE tournament_court (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",court_id INTEGER NULL DEFAULT NULL" +
                ",tournament_id INTEGER NOT NULL" +
                ")");

        database.execSQL("CREATE TABLE tournament_category (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",tournament_id INTEGER NOT NULL" +
                ",name TEXT NOT NULL" +
                ",match_type INTEGER DEFAULT 0" +
                ")");

        // Places a match in a tournament category, with an optional position.
        database.execSQL("CREATE TABLE tournament_category_match (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",tournament_category_id INTEGER NOT NULL" +
                ",match_id INTEGER NOT NULL" +
                ",position INTEGER DEFAULT NULL" +
                ")");

        database.execSQL("CREATE TABLE court (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",name TEXT NOT NULL" +
                ",full_name TEXT NOT NULL" +
                ")");

        database.execSQL("CREATE TABLE team (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",name TEXT NOT NULL" +
                ")");

        // Join table from teams to players, with no server id.
        database.execSQL("CREATE TABLE team_player (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",team_id INTEGER NOT NULL" +
                ",player_id INTEGER NOT NULL" +
                ")");

        // A scoring rule keeps its parameters in columns and also as a json text column.
        database.execSQL("CREATE TABLE rule (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",external_id INTEGER NULL UNIQUE DEFAULT NULL" +
                ",max_set INTEGER NOT NULL" +
                ",win_point INTEGER NOT NULL" +
                ",points_ahead INTEGER NOT NULL" +
                ",play_all_set INTEGER NOT NULL" +
                ",tiebreak INTEGER NOT NULL" +
                ",tiebreak_max_point INTEGER NOT NULL" +
                ",json TEXT NOT NULL" +
                ")");

        // Holds only a hash per cached ad.
        database.execSQL("CREATE TABLE ad_cached (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",hash TEXT NOT NULL" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs in both directions of any version change handled here: clear first, then build the
        // current schema.
        Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        clearDatabase(db);
        onCreate(db);
    }

    public static void clearDatabase(SQLiteDatabase db) {
        List<String> tables = new ArrayList<String>();
        // In sqlite_master rows, column 1 is the object's name.
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        // On an empty result, isAfterLast is already true, so the loop is skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String tablename = cursor.getString(1);
            // android_metadata is managed by Android and sqlite_sequence is SQLite's internal
            // AUTOINCREMENT table; both are left in place.
            if(tablename.equals("android_metadata") || tablename.equals("sqlite_sequence")) {
                cursor.moveToNext();
                continue;
            }
            // Names are collected first and dropped only after the cursor is closed, so the schema
            // does not change during the scan.
            tables.add(tablename);
            cursor.moveToNext();
        }
        cursor.close();

        for (String tableName:tables) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }
}
