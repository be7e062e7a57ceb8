/*
 * Runs as a background task that either pushes unsynced local match data to the server or pulls
 * match changes for one tournament into the local database, then reports the outcome on the main
 * thread. doInBackground picks a branch by mode. Upload posts all unsynced matches, sets and
 * points as one JSON payload and writes the returned external ids back in a transaction. Diff mode
 * posts the last sync time and then inserts or updates matches before players, sets and category
 * links, because those later rows are resolved through id maps that the match step fills.
 * onPostExecute may write the collected report to a private file, then calls either the completion
 * callback or the error callback.
 */
package pl.Bo5.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.B5Application;
import pl.Bo5.communication.Utils;
import pl.Bo5.model.Session;
import pl.Bo5.model.base.Match;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.MatchSet;
import pl.Bo5.model.base.MatchSetPoint;
import pl.Bo5.model.base.TournamentCategoryMatch;
import pl.Bo5.model.data.DateFormat;

/**
 * A true result means the sync succeeded or there was nothing to do. args[0] is read only in diff
 * mode, where it is the tournament id.
 */
public class SyncUp extends AsyncTask<String, Void, Boolean> {

	/**
	 * doInBackground compares against these values. A mode matching neither skips both branches
	 * and returns true.
	 */
	public static int MODE_UPLOAD = 1;
	public static int MODE_DIFF_MATCHES = 2;
	
	int mode;
	
	Context context;
	Database db;
	OnSyncCompleted onSyncCompleted;
	OnSyncError onSyncError;
	
	/**
	 * Set only when the server's response has error greater than 0. It stays 0 for a null response
	 * or a thrown exception, and it is handed to OnSyncError either way.
	 */
	int error;
	
	private Boolean logToFile = false;
	/**
	 * Collects the request URL, parameters and response when logToFile is set, plus the text of
	 * any exception. The file is written only when logToFile is true.
	 */
	String report = "";
	
	public SyncUp(Context context, int mode, Database db, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError) {
		this.mode = mode;
		this.context = context;
		this.db = db;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
	}
	/**
	 * Uses upload mode with file logging off.
	 */
	public SyncUp(Context context, Database db, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError) {
		this.mode = MODE_UPLOAD;
		this.context = context;
		this.db = db;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
	}
	public SyncUp(Context context, Database db, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError, Boolean log) {
		this.mode = MODE_UPLOAD;
		this.context = context;
		this.db = db;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
		this.logToFile = log;
	}
	
	/**
	 * Renders each entry as "key => value" on its own line inside braces. Example: keys 3 and 7
	 * mapped to "a" and null give "{3 => a\n7 => null}". A value is recursed into only when its
	 * class is exactly SparseArray, and a null array yields "null".
	 */
	public static String sparseArrayToString(SparseArray<?> sparseArray)
	{
	    final StringBuilder result = new StringBuilder();
	    final String ITEM_SEPARATOR = "\n";
	    if (sparseArray != null) {
	        result.append('{');
	        for (int i = 0; i < sparseArray.size(); i++) {
	            result.append(sparseArray.keyAt(i));
	            result.append(" => ");
	            if(sparseArray.valueAt(i) == null) {
	                result.append("null");
	            } else {
	                if (sparseArray.valueAt(i).getClass().equals(SparseArray.class))
	                {
	                    result.append(sparseArrayToString((SparseArray<?>)sparseArray.valueAt(i)));
	                }
	                else
	                {
	                    result.append(sparseArray.valueAt(i).toString());
	                }
	            }

	            // The separator goes only between entries, so there is no newline after the last
	            // one.
	            if (i < sparseArray.size() - 1) {
	                result.append(ITEM_SEPARATOR);
	            }
	        }
	        result.append('}');
	        return result.toString();
	    } else {
	        return "null";
	    }
	}
	
	/**
	 * Returns true when any of the three unsynced lists is non-empty. This includes removed points
	 * that doInBackground marks synced without sending, so true does not guarantee that a request
	 * will be made.
	 */
	public static Boolean isDataToSync(Database db) {
		List<Match> matches = db.getNoSyncedMatch();
		List<MatchSet> matchSets = db.getNoSyncedMatchSet();
		List<MatchSetPoint> matchSetPoints = db.getNoSyncedMatchSetPoint();
		
		if(
				matches.size() != 0
				|| matchSets.size() != 0
				|| matchSetPoints.size() != 0) {
				return true;
		}
		return false;
	}
	
	@Override
	protected Boolean doInBackground(String... args) {
		try {
			
			if(this.mode == MODE_UPLOAD) {
			
				// Maps each sent match's local id to "currentSet.ordinal", captured at send time;
				// for example, set 2 with ordinal 5 gives "2.5". The string is passed to
				// matchesUpdateAfterSync when that match comes back in the response.
				SparseArray<String> matchesCurrentSets = new SparseArray<String>();
				
				List<Match> matches = db.getNoSyncedMatch();
				List<MatchSet> matchSets = db.getNoSyncedMatchSet();
				List<MatchSetPoint> matchSetPoints = db.getNoSyncedMatchSetPoint();
				
				if(
						matches.size() != 0
						|| matchSets.size() != 0
						|| matchSetPoints.size() != 0) {
						
					JSONArray jsonArrayMatches = new JSONArray();
					for(Match m : matches) {
						jsonArrayMatches.put(m.toJSON());
						matchesCurrentSets.put(m.get_id(), m.getCurrentSet()+"."+m.getCurrentOrdinalNumber());
					}
					
					JSONArray jsonArrayMatchSets = new JSONArray();
					for(MatchSet ms : matchSets) {
						jsonArrayMatchSets.put(ms.toJSON());
					}
					
					JSONArray jsonArrayMatchSetPoints = new JSONArray();
					for(MatchSetPoint msp : matchSetPoints) {
						// points removed locally that never reached the server are just marked as synced
						if(msp.getRemoved()==1 && msp.getExternal_id()==0) {
							db.matchSetPointUpdateAfterSync(msp.get_id(), 0);
						} else {
							jsonArrayMatchSetPoints.put(msp.toJSON());
						}
					}
					
					// Reached with all arrays empty only when every pending row was a removed
					// point with no server id. Those points were already marked synced above, so
					// no request is sent.
					if(
							jsonArrayMatches.length() == 0
							&& jsonArrayMatchSets.length() == 0
							&& jsonArrayMatchSetPoints.length() == 0
							) {
						return true;
					}
					
					JSONObject toSend = new JSONObject();
					toSend.put("Matches", jsonArrayMatches);
					toSend.put("MatchSets", jsonArrayMatchSets);
					toSend.put("MatchSetPoints", jsonArrayMatchSetPoints);
					
					// Credentials, device IP and battery level travel as separate form fields, and
					// the whole payload is sent as one JSON string under "data".
					Session session = new Session(context);
					List<NameValuePair> args2 = new ArrayList<NameValuePair>();
					args2.add(new BasicNameValuePair("login", session.getLogin()));
					args2.add(new BasicNameValuePair("oauth", session.getOAuth()));
					args2.add(new BasicNameValuePair("ip", Utils.getIPAddress(true)));
					args2.add(new BasicNameValuePair("battery", ""+Utils.getBatteryLevel(context)));
					if(B5Application.getPreference("logAllSendData")) args2.add(new BasicNameValuePair("logAllSendData", "true"));
					args2.add(new BasicNameValuePair("data", toSend.toString()));
					
					JSONParser jParser = new JSONParser();
					JSONObject json = jParser.get(B5Application.getApiUrl(), "POST", args2);
					
					if(logToFile) {
						report += B5Application.getApiUrl()+"\n\n\n";
						report += args2.toString()+"\n\n\n";
						if(json!=null) report += json.toString()+"\n\n\n";
					}
					
					// A null response returns false with error still 0, so OnSyncError receives 0.
					if(json == null) return false;
					
					// If "error" is missing, getInt throws a JSONException; the catch below then
					// turns that into a false result.
					if(json.getInt("error")>0) {
						error = json.getInt("error");
						return false;
					}
					
					// Each result entry must carry the local _id and the server external_id,
					// otherwise getInt throws and the open transaction is rolled back.
					JSONArray matchResults = json.getJSONArray("Matches");
					JSONArray matchSetResults = json.getJSONArray("MatchSets");
					JSONArray matchSetPointResults = json.getJSONArray("MatchSetPoints");
					
					if(
							matchResults.length() != 0
							|| matchSetResults.length() != 0
							|| matchSetPointResults.length() != 0) {
							
							// Groups all id write-backs so that a parse failure part way through
							// leaves none of them applied.
							db.beginTransaction();

						    for (int i = 0; i < matchResults.length(); i++) {
						    	JSONObject m = matchResults.getJSONObject(i);
						    	// If the server returns an _id that was not in this batch,
						    	// matchesCurrentSets.get yields null.
						    	db.matchesUpdateAfterSync(m.getInt("_id"), m.getInt("external_id"), matchesCurrentSets.get(m.getInt("_id")));
						    }
						    
						    for (int i = 0; i < matchSetResults.length(); i++) {
						    	JSONObject ms = matchSetResults.getJSONObject(i);
						    	db.matchSetsUpdateAfterSync(ms.getInt("_id"), ms.getInt("external_id"));
						    }
						    
						    for (int i = 0; i < matchSetPointResults.length(); i++) {
						    	JSONObject msp = matchSetPointResults.getJSONObject(i);
						    	db.matchSetPointUpdateAfterSync(msp.getInt("_id"), msp.getInt("external_id"));
						    }
	
						    db.commit();
						    
					}
					
				}
			} // MODE_UPLOAD
			
			// args[0] must be present here, otherwise the array access throws and the task returns
			// false. lastUpdate comes from the session, so only changes since the last successful
			// diff are requested.
			if(this.mode == MODE_DIFF_MATCHES) {
				
				Session session = new Session(context);
				List<NameValuePair> args3 = new ArrayList<NameValuePair>();
				args3.add(new BasicNameValuePair("login", session.getLogin()));
				args3.add(new BasicNameValuePair("oauth", session.getOAuth()));
				args3.add(new BasicNameValuePair("action", "tournamentMatch"));
				args3.add(new BasicNameValuePair("tournament_id", args[0]));
				args3.add(new BasicNameValuePair("lastUpdate", session.getLastSync()));
				if(B5Application.getPreference("logAllSendData")) args3.add(new BasicNameValuePair("logAllSendData", "true"));
				
				JSONParser jParser = new JSONParser();
				JSONObject json = jParser.get(B5Application.getApiUrl(), "POST", args3);
				
				if(json != null) {
					
					JSONArray matches = json.getJSONArray("Matches");
		
					// When no matches changed, the other arrays are not read and lastSync is not
					// advanced, so the task falls through to return true.
					if(matches.length() > 0) {
						
						// maps of external id => local id
						SparseArray<Integer> matchesIds = db.getIds("matches");
						SparseArray<Integer> matchSetsIds = db.getIds("match_sets");
						SparseArray<Integer> matchPlayersIds = db.getIds("match_players");
						SparseArray<Integer> playersIds = db.getIds("players");
						SparseArray<Integer> teamsIds = db.getIds("team");
						SparseArray<Integer> tournamentCategoriesIds = db.getIds("tournament_category");
						SparseArray<Integer> tournamentCategoryMatchIds = db.getIds("tournament_category_match");
						SparseArray<Integer> courtsIds = db.getIds("court");
						SparseArray<Integer> rulesIds = db.getIds("rule");
						
						// Only the maps above translate server ids to local ids. Rows inserted
						// during this loop are added to matchesIds so that later arrays can
						// reference them.
						db.beginTransaction();
						
						for (int i = 0; i < matches.length(); i++) {
							JSONObject m = matches.getJSONObject(i);
							
							if(m.getInt("removed") == 1) {
								
								db.matchDelete(m.getInt("id"));
								
							} else {
							
								// For a match not yet stored locally, the local id is 0 and null
								// fields take defaults: discipline 1, numbers 0, category "".
								// Court and rule ids are translated to local ids, with 0 when
								// unknown. The row id returned by matchAoU is stored in matchesIds
								// for the players, sets and category links that follow.
								if(matchesIds.get(m.getInt("id")) == null) {
									
									Match match = new Match(
											0,
											m.getInt("id"),
											0,
											!m.isNull("discipline_id") ? m.getInt("discipline_id") : 1,
											m.getInt("status"),
											m.getInt("current_set"),
											m.getInt("ordinal_number"),
											!m.isNull("court_id") ? courtsIds.get(m.getInt("court_id"),0) : 0,
											m.getString("start"),
											m.getString("end"),
											!m.isNull("duration") ? m.getInt("duration") : 0,
											!m.isNull("rule_id") ? rulesIds.get(m.getInt("rule_id"), 0) : 0,
											!m.isNull("fightForPlace") ? m.getInt("fightForPlace") : 0,
											!m.isNull("fightForPlaceMax") ? m.getInt("fightForPlaceMax") : 0,
											!m.isNull("category") ? m.getString("category") : "",
											m.getString("comments"),
											!m.isNull("racket") ? m.getInt("racket") : 0,
											m.getString("type"),
											""
											);
									
									matchesIds.put(m.getInt("id"), (int) db.matchAoU(match, 1));
									
								} else {
									
									// For a known match, only status, start, end, current set and
									// court are refreshed. The court changes only when a positive
									// court id is given.
									Match match = db.getBaseMatch(matchesIds.get(m.getInt("id")));
									match.setStatus(m.getInt("status"));
									match.setStart(DateFormat.toDate(m.getString("start")));
									match.setEnd(DateFormat.toDate(m.getString("end")));
									match.setCurrentSet(m.getInt("current_set"));
									
									if( !m.isNull("court_id") && m.getInt("court_id") > 0 ) {
										match.setCourtId(courtsIds.get(m.getInt("court_id")));
									}
									
									db.matchAoU(match, 1);
									matchesIds.put(m.getInt("id"), match.get_id());
									
								}
								
							}
					    }
						
						JSONArray matchPlayers = json.getJSONArray("MatchPlayers");
					    for (int i = 0; i < matchPlayers.length(); i++) {
					    	JSONObject mp = matchPlayers.getJSONObject(i);
					    	// A match player is added only when its player is null or already
					    	// known locally, it is not stored yet, and its match resolved to a
					    	// local id. It is recorded in matchPlayersIds so that sets below can
					    	// attach to it.
					    	if(
					    			( 
					    			 	mp.isNull("player_id") 
					    			 	|| playersIds.indexOfKey(mp.getInt("player_id")) >= 0
					    			) 
					    			&& matchPlayersIds.get(mp.getInt("id")) == null
					    			&& matchesIds.get(mp.getInt("matches_id")) != null
					    		) {
					    		matchPlayersIds.put(mp.getInt("id"),
					    		(int) db.matchPlayersAdd(new MatchPlayer(
										0,
										mp.getInt("id"),
										!mp.isNull("player_id") ? playersIds.get(mp.getInt("player_id")) : 0,
										!mp.isNull("team_id") ? teamsIds.get(mp.getInt("team_id")) : 0,
										matchesIds.get(mp.getInt("matches_id"))
								)));
					    	}
					    }
						
						JSONArray matchSets = json.getJSONArray("MatchSets");
					    for (int i = 0; i < matchSets.length(); i++) {
					    	
				    			JSONObject ms = matchSets.getJSONObject(i);
						    	// A set is inserted only when it is new and its match player
						    	// exists locally, including players added in the loop just above.
						    	if(
						    			matchSetsIds.get(ms.getInt("id")) == null
						    			&& matchPlayersIds.get(ms.getInt("match_players_id")) != null
						    			) {
						    		db.matchSetsAoU(new MatchSet(
											0,
											ms.getInt("id"),
											matchPlayersIds.get(ms.getInt("match_players_id")),
											ms.getInt("set_number"),
											ms.getInt("status"),
											ms.getInt("points")
											));
						    	}
				    		}
						
						JSONArray tournamentCategoryMatches = json.getJSONArray("TournamentCategoryMatches");
					    for (int i = 0; i < tournamentCategoryMatches.length(); i++) {
					    	JSONObject tcm = tournamentCategoryMatches.getJSONObject(i);
					    	// A category link is added when it is new and its match resolved. Its
					    	// category id is translated through tournamentCategoriesIds.
					    	if(
					    			tournamentCategoryMatchIds.get(tcm.getInt("id")) == null
					    			&& matchesIds.get(tcm.getInt("match_id")) != null
					    			) {
				    			db.tournamentCategoryMatchAdd(new TournamentCategoryMatch(
										0,
										tcm.getInt("id"),
										tournamentCategoriesIds.get(tcm.getInt("tournament_category_id")),
										matchesIds.get(tcm.getInt("match_id"))
										));
					    	}
				    	}
						
						db.commit();
						
						// lastSync moves to now only after a successful commit. An earlier
						// exception leaves it unchanged, so the next diff asks again from the same
						// point.
						session.setLastSync(DateFormat.toString(new Date()));
						return true;
					}
					
				} else {
					return false;
				} //json null
			} // mode diff matches
			
			return true;
			
		} catch (JSONException e) {
			// Rollback is attempted even when no transaction was begun; the exception that
			// rollback then throws is only logged. Control ends at the final return false.
			try {
				db.rollback();
			} catch (Exception e1) {
				Log.d("Bo5", "catch1: no transaction to rollback");
			}
			report += e.toString()+"\n";
			
			e.printStackTrace();
		} catch (Exception e) {
			try {
				db.rollback();
			} catch (Exception e1) {
				Log.d("Bo5", "catch2: no transaction to rollback");
			}
			Log.d("Bo5","error "+e.toString());
			report += e.toString()+"\n";
			
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(logToFile) {
			FileOutputStream outputStream;
			try {
				// MODE_PRIVATE without append replaces any earlier report. Write failures are
				// ignored, so the callbacks below still run.
				outputStream = context.openFileOutput("syncup.report", Context.MODE_PRIVATE);
				outputStream.write(report.getBytes());
			  	outputStream.close();
			} catch (IOException e) {
			}
		}
		
		// The callback for the branch taken must be non-null, because it is called directly
		// without a check.
		if(result) {
			onSyncCompleted.OnSyncCompleted();
		} else {
			onSyncError.OnSyncError(error);
		}
	    
	}
	
}
