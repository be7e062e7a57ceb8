/*
 * Downloads a club's data snapshot from the API on a background thread, rebuilds the local
 * database from it, and then reports success or an error code to the callbacks given to the
 * constructor. A non-cancelable progress dialog is built in the constructor, shown in onPreExecute
 * and dismissed in onPostExecute. doInBackground posts the session credentials and device details,
 * calls clear on the database, and inserts each JSON section inside one transaction, in the order
 * of their dependencies. SparseArrays map server ids to the local row ids returned by the add
 * methods, so later sections can link to earlier rows. Ads are handled in a second transaction
 * after the first commit, and a text report of the exchange is written to a private file at the
 * end.
 */
package pl.Bo5.data;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.communication.Utils;
import pl.Bo5.model.Session;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.LeagueRound;
import pl.Bo5.model.base.LeagueRoundGroup;
import pl.Bo5.model.base.Match;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.MatchSet;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Rule;
import pl.Bo5.model.base.Team;
import pl.Bo5.model.base.Tournament;
import pl.Bo5.model.base.TournamentCategory;
import pl.Bo5.model.base.TournamentCategoryMatch;
import pl.Bo5.model.base.TournamentCourt;
import pl.Bo5.model.data.DateFormat;

public class SyncDown extends AsyncTask<String, Void, Boolean> {

	Context context;
	Database db;
	ProgressDialog pDialog;
	OnSyncCompleted onSyncCompleted;
	OnSyncError onSyncError;
	/**
	 * Server error code handed to onSyncError; it stays 0 when the failure is a missing response
	 * or an exception.
	 */
	int error = 0;
	/**
	 * Built up during doInBackground from the URL, the masked parameters, the raw response and any
	 * exception text, then saved in onPostExecute.
	 */
	String report = "";

	public SyncDown(Context context, Database db, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError) {
		this.context = context;
		this.db = db;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;        	
		// The dialog is only created here; it appears in onPreExecute, which runs on the UI
		// thread.
		pDialog = new ProgressDialog(this.context);
		pDialog.setMessage(this.context.getResources().getString(R.string.downloading_data));
		pDialog.setCancelable(false);
	}

	@Override 
	protected void onPreExecute() {
		pDialog.show();
		// The same preference also adds the onlyTodayMatches parameter to the request, so this
		// toast matches what the server is asked for.
		if(B5Application.getPreference("onlyTodayMatches")) {
			Toast.makeText(this.context, R.string.toast_download_only_todays_matches, Toast.LENGTH_LONG).show(); 
		}
	}

	@SuppressLint("UseSparseArrays") 
	protected Boolean doInBackground(String... string) {
		Session session = new Session(this.context);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("login", session.getLogin()));
		params.add(new BasicNameValuePair("oauth", session.getOAuth()));
		params.add(new BasicNameValuePair("ip", Utils.getIPAddress(true)));	
		params.add(new BasicNameValuePair("battery", String.valueOf(Utils.getBatteryLevel(this.context)) ));
		if(B5Application.getPreference("onlyTodayMatches")) {
			params.add(new BasicNameValuePair("onlyTodayMatches", "true")); 
		}
		if(B5Application.getPreference("logAllSendData")) {
			params.add(new BasicNameValuePair("logAllSendData", "true")); 
		}

		report+=B5Application.getApiUrl() + "\n";
		// keep the oauth token out of the report file
		String oauth = session.getOAuth();
		// Every occurrence of the token is replaced with ***. The null and empty check matters
		// because replace with an empty target would put *** between every character, so "ab"
		// would become "***a***b***".
		report+=(oauth != null && !oauth.isEmpty() ? params.toString().replace(oauth, "***") : params.toString()) + "\n";

		JSONParser jParser = new JSONParser();
		// getting JSON string from URL
		JSONObject json = jParser.get(B5Application.getApiUrl(), "POST", params);
		// The raw response text is logged even when it could not be parsed into json.
		report+=jParser.json + "\n";
		// Parse Data
		if(json==null) {
			return false;
		} else {
			try {
				// Any value above zero is treated as a rejection, and the code is kept for
				// onSyncError before any table is touched.
				if(json.getInt("error")>0) {
					error = json.getInt("error");
					return false;
				} else {
					// Everything from here through TournamentCourts commits as one unit; an
					// exception sends control to the catch blocks, which roll back.
					this.db.beginTransaction();
					this.db.clear();

					// Each array maps a server id to the local row id, narrowed from long to int.
					// get returns null for an id that was never inserted, and the checks below
					// rely on that.
					SparseArray<Integer> courtsIds = new SparseArray<Integer>();
					SparseArray<Integer> rulesIds = new SparseArray<Integer>();
					SparseArray<Integer> playersIds = new SparseArray<Integer>();
					SparseArray<Integer> teamsIds = new SparseArray<Integer>();
					SparseArray<Integer> leagueRoundsIds = new SparseArray<Integer>();
					SparseArray<Integer> leagueRoundGroupsIds = new SparseArray<Integer>();
					SparseArray<Integer> matchesIds = new SparseArray<Integer>();
					SparseArray<Integer> matchPlayersIds = new SparseArray<Integer>();

					JSONArray courts = json.getJSONArray("Courts");
					for(int i=0; i < courts.length(); i++) {
						JSONObject c = courts.getJSONObject(i);
						courtsIds.put(c.getInt("id"), (int)this.db.courtAdd(new Court(0, c.getInt("id"), c.getString("name"), c.getString("full_name"))));
					}

					JSONArray rules = json.getJSONArray("Rules");
					for(int i=0; i < rules.length(); i++) {
						JSONObject r = rules.getJSONObject(i);
						rulesIds.put(r.getInt("id"), (int)this.db.ruleAdd(new Rule(0, r.getInt("id"), r.getInt("max_set"), r.getInt("win_point"), r.getInt("points_ahead"), r.getInt("play_all_set"), r.getInt("tiebreak"), r.getInt("tiebreak_max_point"), r.getString("json"))));
					}

					JSONArray players = json.getJSONArray("Players");
					for(int i=0; i < players.length(); i++) {
						JSONObject p = players.getJSONObject(i);
						playersIds.put(p.getInt("id"), (int)this.db.playerAdd(new Player(0, p.getInt("id"), p.getString("name"), p.getString("surname"), p.getString("sex"), p.getString("country"))));
					}

					JSONArray teams = json.getJSONArray("Teams");
					for(int i=0; i < teams.length(); i++) {
						JSONObject t = teams.getJSONObject(i);
						// Team
						Team newTeam = new Team(0, t.getInt("id"), t.getString("name"));
						newTeam.set_id((int)this.db.teamAdd(newTeam));
						teamsIds.put(t.getInt("id"), newTeam.get_id());
						// Team Players
						JSONArray teamsPlayer = t.getJSONArray("playerIds");
						for(int j=0; j < teamsPlayer.length(); j++) {
							// Players are resolved through playersIds, so the Players section must
							// be inserted before Teams.
							this.db.teamPlayerAdd(newTeam, playersIds.get(teamsPlayer.getInt(j)));
						}
						// A team whose type contains "T" also gets the player with server id 99,
						// but only if that player was downloaded.
						if(t.getString("type").contains("T") && playersIds.get(99)!=null) {
							this.db.teamPlayerAdd(newTeam, playersIds.get(99));
						}
					}

					JSONArray leagueRounds = json.getJSONArray("LeagueRounds");
					for(int i=0; i < leagueRounds.length(); i++) {
						JSONObject lr = leagueRounds.getJSONObject(i);
						// A null players_sort is stored as an empty string.
						leagueRoundsIds.put(lr.getInt("id"), (int)this.db.leagueRoundAdd(new LeagueRound(0, lr.getInt("id"), lr.getString("name"), lr.getString("league_season_name"), lr.getString("league_name"), lr.getInt("count_to_ranking"), lr.getInt("status"), !lr.isNull("players_sort") ? lr.getString("players_sort") : "", lr.getInt("league_type"))));
					}

					JSONArray leagueRoundGroups = json.getJSONArray("LeagueRoundGroups");
					for(int i=0; i < leagueRoundGroups.length(); i++) {
						JSONObject lrg = leagueRoundGroups.getJSONObject(i);
						// A null rule_id becomes 0. A non-null rule_id and league_rounds_id are
						// looked up in the maps filled above.
						leagueRoundGroupsIds.put(lrg.getInt("id"), (int)this.db.leagueRoundGroupAdd(new LeagueRoundGroup(0, lrg.getInt("id"), leagueRoundsIds.get(lrg.getInt("league_rounds_id")), lrg.getString("name"), lrg.getString("courts"), lrg.getInt("max_set"), !lrg.isNull("rule_id") ? rulesIds.get(lrg.getInt("rule_id")) : 0 )));
					}

					JSONArray matches = json.getJSONArray("Matches");
					for(int i=0; i < matches.length(); i++) {
						JSONObject m = matches.getJSONObject(i);

						// A match with removed equal to 1 never enters matchesIds, so its players,
						// sets and category links are skipped later as well.
						if(m.getInt("removed")!=1) {
							// Defaults: no group gives 0, a null discipline gives 1, and an
							// unknown rule gives 0 through get's default. For example, court_id 7
							// with no entry in courtsIds gives court 0, but the check below then
							// keeps the match out entirely.
							Match match = new Match(
									0,
									m.getInt("id"),
									m.getInt("league_round_groups_id")>0 ? leagueRoundGroupsIds.get(m.getInt("league_round_groups_id")) : 0,
											!m.isNull("discipline_id") ? m.getInt("discipline_id") : 1,
													m.getInt("status"),
													m.getInt("current_set"),
													m.getInt("ordinal_number"),
													!m.isNull("court_id") && m.getInt("court_id")>0 && courtsIds.indexOfKey(m.getInt("court_id")) >-1 ? courtsIds.get(m.getInt("court_id")) : 0,
													!m.isNull("start") ? m.getString("start") : null,
													!m.isNull("end") ? m.getString("end") : null,
													!m.isNull("duration") ? m.getInt("duration") : 0,
													!m.isNull("rule_id") ? rulesIds.get(m.getInt("rule_id"), 0) : 0,
													!m.isNull("fightForPlace") ? m.getInt("fightForPlace") : 0,
													!m.isNull("fightForPlaceMax") ? m.getInt("fightForPlaceMax") : 0,
															!m.isNull("category") ? m.getString("category") : "",
																	m.getString("comments"),
																	!m.isNull("racket") ? m.getInt("racket") : 0,
																			m.getString("type"),
																			m.getString("desc")
									);


							// dodaje macz jezeli nie jest z nieistniejacego kortu
							if( m.isNull("court_id") || m.getInt("court_id")<=0 || courtsIds.indexOfKey(m.getInt("court_id")) >=0 )
								matchesIds.put(m.getInt("id"), (int)this.db.matchAoU(match, 1));
						}
					}

					// Match players are kept only when their match was inserted; a null player_id
					// or team_id is stored as 0.
					JSONArray matchPlayers = json.getJSONArray("MatchPlayers");
					for(int i=0; i < matchPlayers.length(); i++) {
						JSONObject mp = matchPlayers.getJSONObject(i);
						// dodaje jezeli macz istnieje na liscie matchesIds
						if( matchesIds.get(mp.getInt("matches_id")) != null ) {
							matchPlayersIds.put(mp.getInt("id"),
									(int)this.db.matchPlayersAdd(new MatchPlayer(
											0,
											mp.getInt("id"),
											(!mp.isNull("player_id")) ? playersIds.get(mp.getInt("player_id")) : 0,
													(!mp.isNull("team_id")) ? teamsIds.get(mp.getInt("team_id")) : 0,
															matchesIds.get(mp.getInt("matches_id"))
											)
											)
									);
						}
					}

					JSONArray matchSets = json.getJSONArray("MatchSets");
					for(int i=0; i < matchSets.length(); i++) {
						JSONObject ms = matchSets.getJSONObject(i);
						// Sets are kept only for match players that were inserted above, which in
						// turn requires their match.
						if( matchPlayersIds.get(ms.getInt("match_players_id")) != null ) {

							this.db.matchSetsAoU(
									new MatchSet(
											0,
											ms.getInt("id"),
											matchPlayersIds.get(ms.getInt("match_players_id")),
											ms.getInt("set_number"),
											ms.getInt("status"),
											ms.getInt("points"),
											!ms.isNull("start") ? ms.getString("start") : null,
													!ms.isNull("end") ? ms.getString("end") : null,
															0
											)
									);
						}
					}

					JSONArray tournaments = json.getJSONArray("Tournaments");
					// Only the category and court loops below read tournamentsIds.
					SparseArray<Integer> tournamentsIds = new SparseArray<Integer>();
					for(int i=0; i < tournaments.length(); i++) {
						JSONObject t = tournaments.getJSONObject(i);
						tournamentsIds.put(t.getInt("id"), (int)this.db.tournamentAdd(new Tournament(0, t.getInt("id"), t.getString("name"), t.getInt("score_layout"), t.getInt("international"))));
					}

					JSONArray tournamentCategories = json.getJSONArray("TournamentCategories");
					SparseArray<Integer> tournamentCategoriesIds = new SparseArray<Integer>();
					for(int i=0; i < tournamentCategories.length(); i++) {
						JSONObject tc = tournamentCategories.getJSONObject(i);
						tournamentCategoriesIds.put(tc.getInt("id"), (int)this.db.tournamentCategoryAdd(new TournamentCategory(0, tc.getInt("id"), tournamentsIds.get(tc.getInt("tournament_id")), tc.getString("name"))));
					}

					JSONArray tournamentCategoryMatches = json.getJSONArray("TournamentCategoryMatches");
					for(int i=0; i < tournamentCategoryMatches.length(); i++) {
						JSONObject tcm = tournamentCategoryMatches.getJSONObject(i);
						// Category links are skipped for matches that were removed or that use an
						// unknown court.
						if( matchesIds.get(tcm.getInt("match_id")) != null )
							this.db.tournamentCategoryMatchAdd(new TournamentCategoryMatch(0, tcm.getInt("id"), tournamentCategoriesIds.get(tcm.getInt("tournament_category_id")), matchesIds.get(tcm.getInt("match_id"))));
					}

					JSONArray TournamentCourts = json.getJSONArray("TournamentCourts");
					for(int i=0; i < TournamentCourts.length(); i++) {
						JSONObject tc = TournamentCourts.getJSONObject(i);
						// The server id is passed as 0 here, unlike the other sections, and the
						// court is resolved through courtsIds.
						this.db.tournamentCourtAdd(new TournamentCourt(0, 0, tournamentsIds.get(tc.getInt("tournament_id")), courtsIds.get(tc.getInt("court_id"))));
					}


					// Committing before setLastSync means the sync time only advances once the
					// main data is stored.
					this.db.commit();

					// update last date sync
					session.setLastSync(DateFormat.toString(new Date()));


					// Ads
					this.db.beginTransaction();
					// Any exception from here on rolls back only the ads transaction, because the
					// main data is already committed, yet the method still returns false.
					JSONArray ads = json.getJSONArray("Ads");
					for(int i=0; i < ads.length(); i++) {
						JSONObject ad = ads.getJSONObject(i);
						// The whole JSON text of the ad serves as its key, so a change to any
						// field counts as a new ad and fetches the image again.
						String hash = ad.toString();
						// For example, lang "en" and space "top" give dir + "en.top.png". A null
						// result means the path resolved outside the ad directory, and in that
						// case the file is neither written nor deleted.
						File adFile = adPictureFile(ad.getString("lang"), ad.getString("space"));
						if(ad.getString("img").equals("")) {
							this.db.adDelete(hash);
							if(adFile != null) adFile.delete();
						} else {
							if(adFile != null && !this.db.adExist(hash)) {
								// downloadImage logs its own failures instead of throwing, so
								// adAdd runs whether or not the image was saved.
								this.downloadImage(adFile.getPath(), B5Application.getServerUrl() + "/data/ads/android/" + ad.getString("img"));
								this.db.adAdd(hash);
							}
						}
					}
					this.db.commit();

					// zapisz aktualna wersje apki
					B5Application.appLastVersion = json.getString("appVersion");


					// zapisz id i name klubu
					SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(B5Application.context.getApplicationContext()).edit();
					// getString throws if a key is missing, which makes the run return false even
					// though both transactions have committed.
					prefs.putString("clubId", json.getString("clubId"));
					prefs.putString("clubName", json.getString("clubName"));
					prefs.commit();

					return true;

				}
			} catch (JSONException e) {
				report+=e.toString() + "\n";
				e.printStackTrace();
				this.db.rollback();
				return false;
			} catch (Exception e) {
				report+=e.toString() + "\n";
				e.printStackTrace();
				this.db.rollback();
				return false;
			}
		}

	}   

	/**
	 * Each run overwrites the report file. Write failures are ignored, so the callbacks always
	 * run, and the dialog is dismissed only after the chosen callback returns.
	 */
	protected void onPostExecute(Boolean res) {
		try {
			FileOutputStream fos = this.context.openFileOutput("syncdown.report", Context.MODE_PRIVATE);
			fos.write(this.report.getBytes());
			fos.close();
		} catch (IOException e) {;}
		// On failure the callback receives the stored error, which is 0 unless the server sent a
		// positive code.
		if(res) this.onSyncCompleted.OnSyncCompleted(); else this.onSyncError.OnSyncError(this.error);
		pDialog.dismiss();
	}    

	/**
	 * Uses the canonical form to check that the built path stays inside the ad directory; a lang
	 * such as "../x" resolves outside it and yields null.
	 */
	private static File adPictureFile(String lang, String space) throws IOException {
		String dir = B5Application.getAdPictureDir();
		File file = new File(dir + lang + "." + space + ".png");
		// The parent of a dummy child "x" is taken to get the canonical directory path.
		String base = new File(dir + "x").getCanonicalFile().getParent();
		if(base == null) return null;
		// The trailing separator stops a sibling directory whose name merely starts with the same
		// text from passing the prefix test.
		if(!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base) ? file : null;
	}

	/**
	 * image_name is a file path. The download is decoded to a Bitmap and saved again as PNG, so
	 * only data that BitmapFactory can decode is written. Failures are logged and not thrown.
	 */
	public void downloadImage(String image_name, String image_url) {

		URL myFileUrl =null;
		try {
			myFileUrl= new URL(image_url);
			HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			// decodeStream returns null for undecodable data, and in that case no file is created
			// or replaced.
			if(bm!=null) {
				FileOutputStream fos = new FileOutputStream(image_name);
				// PNG compression is lossless, so the quality value of 75 has no effect on the
				// output.
				bm.compress(Bitmap.CompressFormat.PNG, 75, fos);
				fos.flush();
				fos.close();
			}
			is.close();
			conn.disconnect();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i("Hub", "FileNotFoundException: "+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Hub", "IOException: "+e.toString());
		}


	}
}
