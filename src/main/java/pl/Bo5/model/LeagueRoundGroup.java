/*
 * Builds an in-memory view of one league round group: on construction it loads the group's rule,
 * players and matches from the database, attaches each match's two players with their team ids,
 * and collects the teams that appear. Matches are stored under a key made from the pair of player
 * ids, so a grid cell (row, col) finds the same match in either order. makeStats must be called to
 * fill per-player totals and places. Team totals are rebuilt in the constructor and again whenever
 * a team match reports a change, after which observers of this group are notified.
 */
package pl.Bo5.model;

import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.data.Database;
import pl.Bo5.model.base.LeagueRound;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Team;

public class LeagueRoundGroup extends SimpleObservable{
	private pl.Bo5.model.base.LeagueRoundGroup leagueRoundGroup;
	private LeagueRound leagueRound;
	private pl.Bo5.model.base.Rule rule;
	private List<Player> players;
	/**
	 * Keyed by player id, with one entry per group player, created in the constructor; makeStats
	 * updates these objects in place rather than replacing them.
	 */
	private HashMap<Integer, PlayerStats> playerStats = new HashMap<Integer, PlayerStats>();
	private HashMap<Integer, TeamStats> teamStats = new HashMap<Integer, TeamStats>();
	private HashMap<Integer, Team> teams = new HashMap<Integer, Team>();
	/**
	 * Used as a set of team ids, with key equal to value; SparseIntArray keeps keys ascending, so
	 * positions 0 and 1 hold the lower and higher team id.
	 */
	private SparseIntArray teamIds = new SparseIntArray();

	
	/**
	 * Maps player id to team id in the order players are first met in the matches;
	 * getPlayer(team_index, index) depends on this order.
	 */
	private LinkedHashMap<Integer,Integer>playerTeam = new LinkedHashMap<Integer, Integer>();
	/**
	 * Maps player id to its position in players.
	 */
	private SparseIntArray playerIndexById = new SparseIntArray();
	private MatchCollection matchCollection;
	private HashMap<String, Match> matches = new HashMap<String, Match>(); 
	
	private Database db;
	public LeagueRoundGroup(B5Application application,pl.Bo5.model.base.LeagueRoundGroup leagueRoundGroup,LeagueRound leagueRound) {
		this.leagueRoundGroup = leagueRoundGroup;
		this.leagueRound = leagueRound;
		this.db = application.db;
		
		if(this.leagueRoundGroup.getRule_id() > 0)
			this.rule = db.getRule(this.leagueRoundGroup.getRule_id());
		
		this.players = db.getPlayers(this.leagueRoundGroup.get_id());
		this.matchCollection = db.getMatches(this.leagueRoundGroup.get_id());
		
		for(int i = 0; i< getPlayersCount(); i++){
			PlayerStats playerStat =new PlayerStats();
			this.playerStats.put((int)getPlayer(i).get_id(), playerStat);
			this.playerIndexById.put((int)getPlayer(i).get_id(),i);
		}
		
		for(int i = 0; i< matchCollection.getMatches().size(); i++){
			pl.Bo5.model.base.Match match = matchCollection.getMatches().valueAt(i);
			Match m = new Match(db, match, matchCollection.getMatchSets(match.get_id()));
	
			int p1 = match.getPlayerByIndex(0);
			int p2 = match.getPlayerByIndex(1);
			
			int t1 = match.getPlayerTeam(p1);
			int t2 = match.getPlayerTeam(p2);
			
			m.addMatchPlayer(matchCollection.getPlayer(p1), new MatchPlayer(match.getMatchPlayerByIndex(0), 0, p1, t1, match.get_id()));
			m.addMatchPlayer(matchCollection.getPlayer(p2), new MatchPlayer(match.getMatchPlayerByIndex(1), 0, p2, t2, match.get_id()));
			m.countResult();
			
			matches.put(getMatchIndex(p1,p2), m);
			playerTeam.put(p1, t1);
			playerTeam.put(p2,t2);
			// Only a match whose first player has a positive team id registers team ids and a
			// listener, so any change to such a match rebuilds all team totals.
			if(t1>0){
				teamIds.put(t1,t1);
				teamIds.put(t2,t2);
				m.addListener(new OnChangeListener() {
					
					@Override
					public void onChange(Object model) {
						recalculateTeamStats();
					}
				});
			}
		}
		
		
	
		if(teamIds.size()>0){
			for(int i=0;i<teamIds.size();i++){
				teamStats.put(teamIds.keyAt(i), new TeamStats());
				teams.put(teamIds.keyAt(i), db.getTeam(teamIds.keyAt(i)));
				Log.d("", " key "+teamIds.keyAt(i));
				Log.d("", " "+db.getTeam(teamIds.keyAt(i)).getName());
			}
			recalculateTeamStats();
		}
	}
	
	// Key independent of player order: lower id first
	public String getMatchIndex(int p1, int p2){
		return (p1<p2?(p1+"."+p2):(p2+"."+p1));
	}
	
	public int getPlayersCount(){
		return players.size();
	}
	
	public Player getPlayer(int index){
		return players.get(index);
	}
	
	// Teams are ordered alphabetically by name
	public int getTeamIndex(int index){
		// Swaps 0 and 1 when the lower-id team's name sorts after the other's, ignoring case. For
		// example, ids 3 "Zebra" and 7 "Alpha" make index 0 resolve to position 1, team 7. Both
		// keyAt(0) and keyAt(1) are read, so two teams are expected.
		if(teams.containsKey(teamIds.keyAt(0)))
			if(teams.get(teamIds.keyAt(0)).getName().compareToIgnoreCase(teams.get(teamIds.keyAt(1)).getName())>0)
				index = 1 - index;
		
		return index;
	}
	
	public Team getTeam(int index){
		// A group without both teams has none to give
		if(teamIds.size() < 2)
			return null;
		return teams.get(teamIds.keyAt(getTeamIndex(index)));
	}
	
	public Player getPlayer(int team_index,int index){
		int pi = 0;
		// Walks the players of the chosen team in playerTeam order and returns the index-th one.
		// When the team has fewer players than that, it returns a placeholder named "-" rather
		// than null.
		for(Integer key : playerTeam.keySet()){
			if(playerTeam.get(key) == teamIds.keyAt(getTeamIndex(team_index)))
			{
				if(index==pi)
					return players.get(playerIndexById.get(key));
				pi++;
			}
		}
		return new Player("-","");
	}	
	
	public Match getMatch(int row, int col){
		return matches.get(getMatchIndex(row, col));
	}
	
	public pl.Bo5.model.base.LeagueRoundGroup getBase(){
		return leagueRoundGroup;
	}
	public int getMaxSet(){
		// When the group has a rule id, the rule's max set overrides the group's own value; this
		// relies on the rule loaded in the constructor.
		return this.leagueRoundGroup.getRule_id()>0?this.rule.getMax_set():this.leagueRoundGroup.getMax_set();
	}
	
	public PlayerStats getPlayerStats(int playerId){
		return this.playerStats.get(playerId);
	}
	
	public TeamStats getTeamStats(int teamId){
		return this.teamStats.get(teamId);
	}
	
	public void makeStats(){
		// place is not reset here because the final loop overwrites it for every entry.
		for(int pid : this.playerStats.keySet()){
			this.playerStats.get(pid).pointsWon = 0;
			this.playerStats.get(pid).pointsLost = 0;
			this.playerStats.get(pid).setsWon = 0;
			this.playerStats.get(pid).setsLost = 0;
			this.playerStats.get(pid).matchWon = 0;
		}
		
		
		for(Match m : this.matches.values()){
			int set_0 = 0;
			int set_1 = 0;
			
			if(m == null)continue;
			if(m.getPlayer(0) == null)continue;
			if(m.getPlayer(1) == null)continue;
			
			for(int set=1; set<=m.getMaxSets(); set++){
				// A set where both scores are zero counts as not played and adds nothing.
				if(m.getResults(0, set)+m.getResults(1, set)>0){
					this.playerStats.get((int) m.getPlayer(0).get_id()).pointsWon+= m.getResults(0, set);
					this.playerStats.get((int) m.getPlayer(0).get_id()).pointsLost+= m.getResults(1, set);
					this.playerStats.get((int) m.getPlayer(1).get_id()).pointsWon+= m.getResults(1, set);
					this.playerStats.get((int) m.getPlayer(1).get_id()).pointsLost+= m.getResults(0, set);
					
					// A tied nonzero set, such as 10-10, falls to the else branch and counts for
					// player 1.
					if(m.getResults(0, set)>m.getResults(1, set))
						set_0++;
					else
						set_1+=1;
				}
			}
			if(set_0+set_1>0){
				this.playerStats.get((int) m.getPlayer(0).get_id()).setsWon += set_0;
				this.playerStats.get((int) m.getPlayer(0).get_id()).setsLost += set_1;
				this.playerStats.get((int) m.getPlayer(1).get_id()).setsWon += set_1;
				this.playerStats.get((int) m.getPlayer(1).get_id()).setsLost += set_0;
				
				// Equal set counts, such as 2-2, give a match win to neither player.
				if(set_0>set_1)
					this.playerStats.get((int) m.getPlayer(0).get_id()).matchWon += 1;
				else if (set_1>set_0)
					this.playerStats.get((int) m.getPlayer(1).get_id()).matchWon += 1;
			}	
			
		}
		
		List<PlayerStats> toOrder = new ArrayList<PlayerStats>(playerStats.values());
		// Players without any points are pushed to the end of the ranking
		for(PlayerStats ps : toOrder){
			// Players who scored and conceded nothing get -100 wins and sets, which sorts them
			// below everyone who played.
			if(ps.pointsLost + ps.pointsWon == 0){
				ps.matchWon = -100;
				ps.setsWon = -100;
			}
		}
		if(leagueRound.getPlayers_sort().equals("WinSetsPoints")){
			Collections.sort(toOrder,new Comparator<PlayerStats>() {
				@Override
				public int compare(PlayerStats ps1, PlayerStats ps2) {
					// Sorts in ascending order. For two players with 5 sets won each, the one with
					// point difference +12 sorts after the one with -3, so the +12 player ranks
					// higher.
					return ps1.setsWon == ps2.setsWon ? Integer.compare(ps1.pointsWon - ps1.pointsLost, ps2.pointsWon - ps2.pointsLost) :( ps1.setsWon> ps2.setsWon ? 1 : -1) ;
				}
			});
		}else{
			Collections.sort(toOrder,new Comparator<PlayerStats>() {
				@Override
				public int compare(PlayerStats ps1, PlayerStats ps2) {
					// The default ordering compares match wins, then set difference, then point
					// difference, all ascending.
					return ps1.matchWon == ps2.matchWon ? (ps1.setsWon - ps1.setsLost == ps2.setsWon - ps2.setsLost ? Integer.compare(ps1.pointsWon - ps1.pointsLost, ps2.pointsWon - ps2.pointsLost) :( ps1.setsWon - ps1.setsLost> ps2.setsWon - ps2.setsLost ? 1 : -1)) :( ps1.matchWon> ps2.matchWon ? 1 : -1) ;
				}
			});
		}
		
		// Sorted ascending, so the last player gets place 1
		int place = toOrder.size();
		// With three players, the first in the list gets place 3 and the last gets place 1.
		// Players with equal stats still receive distinct places, following the sort order.
		for(PlayerStats ps : toOrder){
			place--;
			ps.place = place+1;
		}
			
	}

	public LeagueRound getLeagueRound() {
		return leagueRound;
	}
	
	/**
	 * Resets team points, sets and match wins, then sums them again from every match whose first
	 * player has a positive team id. Each team is credited with the points, sets and match wins of
	 * its own side.
	 */
	private void recalculateTeamStats(){
		for(int tid : this.teamStats.keySet()){
			this.teamStats.get(tid).pointsWon = 0;
			this.teamStats.get(tid).setsWon = 0;
			this.teamStats.get(tid).matchWon = 0;
		}
		
		
		for(Match m : this.matches.values()){
			int set_0 = 0;
			int set_1 = 0;
			
			if(m == null)continue;
			if(m.getPlayer(0) == null)continue;
			if(m.getPlayer(1) == null)continue;
			// a match of players without a team counts for no team, as in the constructor
			if(m.getMatchPlayer(0).getTeam_id() <= 0)continue;
			
			for(int set=1; set<=m.getMaxSets(); set++){
				if(m.getResults(0, set)+m.getResults(1, set)>0){
					if(m.getMatchPlayer(0).getTeam_id()>-1)
					this.teamStats.get(m.getMatchPlayer(0).getTeam_id()).pointsWon+= m.getResults(0, set);
					this.teamStats.get(m.getMatchPlayer(1).getTeam_id()).pointsWon+= m.getResults(1, set);
					
					if(m.getResults(0, set)>m.getResults(1, set))
						set_0++;
					else
						set_1+=1;
				}
			}
			if(set_0+set_1>0){
				this.teamStats.get(m.getMatchPlayer(0).getTeam_id()).setsWon += set_0;
				this.teamStats.get(m.getMatchPlayer(1).getTeam_id()).setsWon += set_1;
				
				if(set_0>set_1)
					this.teamStats.get(m.getMatchPlayer(0).getTeam_id()).matchWon += 1;
				else if (set_1>set_0)
					this.teamStats.get(m.getMatchPlayer(1).getTeam_id()).matchWon += 1;
			}	
			
		}
		// Observers are also notified during construction, when the constructor makes the first
		// call.
		notifyObservers(this);
	}
}
