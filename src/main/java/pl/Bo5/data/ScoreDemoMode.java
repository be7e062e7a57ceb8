/*
 * Fills a Score activity with a hard-coded demo match. setData replaces score.match with a new
 * model built around a throwaway base Match. Then, depending on dTournament, it sets a Rule and
 * adds one or two players per side. Finally it writes the action bar title and a subtitle derived
 * from the chosen rule. dTournament values outside 1 to 5 add no rule and no players.
 */
package pl.Bo5.data;

import android.app.ActionBar;
import android.util.SparseArray;

import pl.Bo5.R;
import pl.Bo5.activity.Score;
import pl.Bo5.model.base.Match;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.MatchSet;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Rule;
import pl.Bo5.model.base.Team;

public class ScoreDemoMode {
	public static void setData(int dTournament, int dMatch, Score score, ActionBar actionbar) {
		// The type letter is "D" when dMatch is 1 or above 9 and "S" otherwise: 1, 10 and 13 give
		// "D", while 0, 3 and 5 give "S".
		Match m = new Match(-1, -1, 0, dTournament, 0, 0, 0, 0, null, null, 0, 0, 0, 0, "", "", 0, (dMatch == 1 || dMatch > 9 ? "D" : "S"), "");
		SparseArray<SparseArray<MatchSet>> matchSets = new SparseArray<SparseArray<MatchSet>>();
		
		// The model wraps the base Match together with the empty matchSets map and the activity's
		// db.
		score.match = new pl.Bo5.model.Match(score.db, m, matchSets);
		
		if (dTournament == 1) {
			score.match.setRule(new Rule(-1, -1, 5, 11, 2, 0, 0, 0, ""));
			
			Team t1 = new Team(1, 1, "Malaysia");
			Team t2 = new Team(2, 2, "France");
	        
	        // Player and MatchPlayer share one negative id per person. The fourth MatchPlayer
	        // argument, 1 or 2, equals the id of the team passed with it.
	        score.match.addMatchPlayer(new Player(-11, -11, "Nicol", "David", "F", ""), new MatchPlayer(-11, -11, -11, 1, m.get_id()), t1);
			score.match.addMatchPlayer(new Player(-21, -21, "Grégory", "Gaultier", "M", ""), new MatchPlayer(-21, -21, -21, 2, m.get_id()), t2);
			
			// A second player per side, with ids -12 and -22, is added only when dMatch is 1;
			// tournament 4 tests dMatch >= 10 instead.
			if (dMatch == 1) {
				score.match.addMatchPlayer(new Player(-12, -12, "Mohd Azlan", "Iskandar", "M", ""), new MatchPlayer(-12, -12, -12, 1, m.get_id()), t1);
				score.match.addMatchPlayer(new Player(-22, -22, "Camille", "Serme", "F", ""), new MatchPlayer(-22, -22, -22, 2, m.get_id()), t2);
			}
		}
		else if (dTournament == 2) {
			score.match.setRule(new Rule(-1, -1, 3, 21, 2, 0, 0, 30, ""));
			
			Team t1 = new Team(1, 1, "Poland");
			Team t2 = new Team(2, 2, "England");
	        
	        score.match.addMatchPlayer(new Player(-11, -11, "Robert", "Mateusiak", "M", ""), new MatchPlayer(-11, -11, -11, 1, m.get_id()), t1);
			score.match.addMatchPlayer(new Player(-21, -21, "Chris", "Adcock", "M", ""), new MatchPlayer(-21, -21, -21, 2, m.get_id()), t2);
			
			if (dMatch == 1) {
				score.match.addMatchPlayer(new Player(-12, -12, "Nadieżda", "Zięba", "F", ""), new MatchPlayer(-12, -12, -12, 1, m.get_id()), t1);
				score.match.addMatchPlayer(new Player(-22, -22, "Gabrielle", "Adcock", "F", ""), new MatchPlayer(-22, -22, -22, 2, m.get_id()), t2);
			}
		}
		else if (dTournament == 3) {
			Team t1 = new Team(1, 1, "Poland");
			Team t2 = new Team(2, 2, "Portugal");
			
			score.match.setRule(new Rule(-1, -1, 7, 11, 2, 0, 0, 0, ""));
	        
	        score.match.addMatchPlayer(new Player(-1, -1, "Jakub", "Dyjas", "M", ""), new MatchPlayer(-1, -1, -1, 1, m.get_id()), t1);
			score.match.addMatchPlayer(new Player(-2, -2, "Joao", "Geraldo", "M", ""), new MatchPlayer(-2, -2, -2, 2, m.get_id()), t2);
			
			if (dMatch == 1) {
				score.match.addMatchPlayer(new Player(-12, -12, "Daniel", "Górak", "M", ""), new MatchPlayer(-12, -12, -12, 1, m.get_id()), t1);
				score.match.addMatchPlayer(new Player(-22, -22, "Tiago", "Apoloni", "M", ""), new MatchPlayer(-22, -22, -22, 2, m.get_id()), t2);
			}
		}
		else if (dTournament == 4) {
			Team t1 = new Team(1, 1, "Poland");
			Team t2 = new Team(2, 2, "Switzerland");
			
			// The rule's second argument follows dMatch: 3 or 13 give 201, 5 or 15 give 301, and
			// any other value, such as 0 or 10, gives 101.
			if (dMatch == 3 || dMatch == 13) {
				score.match.setRule(new Rule(-1, 201, 5, 6, 2, 0, 1, 7, ""));
			}
			else if (dMatch == 5 || dMatch == 15) {
				score.match.setRule(new Rule(-1, 301, 5, 6, 2, 0, 0, 0, ""));
			}
			else {
				score.match.setRule(new Rule(-1, 101, 5, 6, 2, 0, 1, 7, ""));
			}
	        
	        score.match.addMatchPlayer(new Player(-1, -1, "Agnieszka", "Radwańska", "F", ""), new MatchPlayer(-1, -1, -1, 1, m.get_id()), t1);
			score.match.addMatchPlayer(new Player(-2, -2, "Roger", "Federer", "M", ""), new MatchPlayer(-2, -2, -2, 2, m.get_id()), t2);
			
			if (dMatch >= 10) {
				score.match.addMatchPlayer(new Player(-12, -12, "Jerzy", "Janowicz", "M", ""), new MatchPlayer(-12, -12, -12, 1, m.get_id()), t1);
				score.match.addMatchPlayer(new Player(-22, -22, "Stanislas", "Wawrinka", "M", ""), new MatchPlayer(-22, -22, -22, 2, m.get_id()), t2);
			}
		}
		else if (dTournament == 5) {
			Team t1 = new Team(1, 1, "");
			Team t2 = new Team(2, 2, "");
			
			// Only dMatch 0 gets 11 as the fourth Rule argument; every other value, including 1,
			// gets 21.
			if (dMatch == 0) {
				score.match.setRule(new Rule(-1, -1, 4, 11, 2, 0, 0, 0, ""));
			}
			else {
				score.match.setRule(new Rule(-1, -1, 4, 21, 2, 0, 0, 0, ""));
			}
	        
	        score.match.addMatchPlayer(new Player(-1, -1, "Adam", "Nowak", "M", ""), new MatchPlayer(-1, -1, -1, 1, m.get_id()), t1);
			score.match.addMatchPlayer(new Player(-2, -2, "Ewa", "Kowalska", "F", ""), new MatchPlayer(-2, -2, -2, 2, m.get_id()), t2);
			
			if (dMatch == 1) {
				score.match.addMatchPlayer(new Player(-12, -12, "Jan", "Lis", "M", ""), new MatchPlayer(-12, -12, -12, 1, m.get_id()), t1);
				score.match.addMatchPlayer(new Player(-22, -22, "Piotr", "Mazur", "M", ""), new MatchPlayer(-22, -22, -22, 2, m.get_id()), t2);
			}
		}
		
		// The court number in the title is fixed at 1 through the court string resource's format.
		actionbar.setTitle("Tournament of Champions - "+String.format(score.getResources().getString(R.string.court), 1));
		// This must stay after the branches above, because the subtitle is built from the rule
		// they set.
		actionbar.setSubtitle("OPEN [1-4] - "+pl.Bo5.model.Rule.getText(score.match.getRule()));
	}
}
