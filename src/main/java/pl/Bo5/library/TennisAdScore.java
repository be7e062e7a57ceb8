package pl.Bo5.library;

import pl.Bo5.B5Application;
import pl.Bo5.activity.Score;
import pl.Bo5.model.Match;
import pl.Bo5.model.base.MatchSetPoint;

/**
 * Punktacja tenisowa z małymi punktami (0/15/30/40/AD) i tiebreakiem.
 */
public class TennisAdScore {

	
	/**
	 * Counters start at 1, so in a tiebreak the first server swaps after one point and every later
	 * server after two.
	 */
	private int serveTimes1 = 1;
	private int serveTimes2 = 1;
	
	private int player1AdPoints = 0;
	private int player2AdPoints = 0;
	
	private Score s;

	public TennisAdScore(Score s){
		this.s = s;
	}
	
	public static Boolean is(Match m) {
		if (m.getBase().getDiscipline_id() == 4) {
			return true;
		}	
		return false;
	}

	
	/**
	 * Sprawdza czy pokazywać małe punkty (reguły o external_id 101-299), poza tiebreakiem w ostatnim secie.
	 */
	public static Boolean showSmallPoints(Match m) {
		// A final set played as a tiebreak is counted on set results directly, so no small points
		// are shown.
		if (m.getRule().getFromJson("lastSetIsTiebreak") == 1
			&& m.getBase().getCurrentSet() == m.getRule().getMax_set()) {
			return false;
		}

		// Only rules with external_id 101-299 use small points.
		if (m.getRule().getExternal_id() > 100	&& m.getRule().getExternal_id() < 300) {
			return true;
		}
		return false;
	}

	
	
	/**
	 * Sprawdza czy aktualnie trwa tiebreak.
	 */
	public static Boolean isTiebreak(Match m){
		
		int tiebreakPoint = m.getRule().getWin_point();
		if (m.getRule().getFromJson("isTimebreak") == 1) {
			return true; 
		}
		
		// ostatni set rozgrywany jako tiebreak
		if (m.getRule().getFromJson("lastSetIsTiebreak") == 1
			&& m.getBase().getCurrentSet() == m.getRule().getMax_set()) {
			return true;
		}

		if (m.getRule().getFromJson("timebreakPoint") != 0) {
			// The threshold is shifted by timebreakPoint, e.g. win_point 6 with timebreakPoint 1
			// gives a tiebreak at 7-7.
			tiebreakPoint = m.getRule().getWin_point()	+ m.getRule().getFromJson("timebreakPoint");
		}
		// The last-set checks must come before the threshold test, because they override it.
		if (m.getBase().getCurrentSet() == m.getRule().getMax_set() && m.getRule().getFromJson("lastSetTiebreakMaxPoint") == 0) {
			// w ostatnim secie bez limitu tiebreaka nie ma tiebreaka
			return false;
		}
		// Both players must reach the threshold; 6-5 with threshold 6 is not a tiebreak.
		if (m.getResults(0, m.getBase().getCurrentSet()) < tiebreakPoint || m.getResults(1, m.getBase().getCurrentSet()) < tiebreakPoint) {
			return false;
		}	
		return true;
	}
	
	public Boolean isTiebreak(){
		return TennisAdScore.isTiebreak(s.match);
	}
	
	  /**
     * Zwraca ile punktów brakuje do końca seta (9 - jeszcze daleko do końca).
     * 
     * @param pointsToSetFinish
     * @return
     */
	public int pointsToSetFinish(int pointsToSetFinish) {
	
		// The return value means 9 for far from the end and 1 for one point away. For other rules
		// the argument comes back unchanged.
		if (s.match.getRule().getExternal_id() > 100 && s.match.getRule().getExternal_id() < 300) {
			B5Application.l("tutaj?");
			if (this.isTiebreak()) {
				B5Application.l("isTiebreak");
				int tiebreakMaxPoint = s.match.getRule().getTiebreak_max_point();
				if (s.match.getBase().getCurrentSet() == s.match.getRule().getMax_set() && s.match.getRule().getFromJson("lastSetTiebreakMaxPoint") != 0) {
					tiebreakMaxPoint = s.match.getRule().getFromJson("lastSetTiebreakMaxPoint");
				}
				if (s.match.getRule().getFromJson("lastSetIsTiebreak") == 1	&& s.match.getBase().getCurrentSet() == s.match.getRule().getMax_set()) {
					// Example: tiebreakMaxPoint 10 at 8-9 gives d1 2 and d2 1, so the set is near
					// its end.
					int d1 = tiebreakMaxPoint - s.match.getResults(0, s.match.getBase().getCurrentSet());
					int d2 = tiebreakMaxPoint - s.match.getResults(1, s.match.getBase().getCurrentSet());
					if (d1 > 1 && d2 > 1) {
						pointsToSetFinish = 9; // 9 - jeszcze daleko do końca
					} else if (s.match.getRule().getExternal_id() > 100 && s.match.getRule().getExternal_id() < 200) {
						// wygrana wymaga dwóch punktów przewagi
						if (Math.abs(s.match.getResults(0, s.match.getBase().getCurrentSet()) - s.match.getResults(1, s.match.getBase().getCurrentSet())) > 1) {
							pointsToSetFinish = Math.min(d1, d2);
						} else if (Math.abs(s.match.getResults(0, s.match.getBase().getCurrentSet())	- s.match.getResults(1, s.match.getBase().getCurrentSet())) > 0) {
							pointsToSetFinish = 1;
						} else {
							pointsToSetFinish = 2;
						}
					} else {
						pointsToSetFinish = Math.min(d1, d2);
					}
				} else if (s.match.getRule().getExternal_id() > 100 && s.match.getRule().getExternal_id() < 300) {
					// w tiebreaku liczymy małe punkty
					int d1 = tiebreakMaxPoint - player1AdPoints;
					int d2 = tiebreakMaxPoint - player2AdPoints;
					if (d1 > 1 && d2 > 1) {
						pointsToSetFinish = 9; // 9 - jeszcze daleko do końca
					} else if (s.match.getRule().getExternal_id() > 100 && s.match.getRule().getExternal_id() < 200) {
						// wygrana wymaga dwóch punktów przewagi
						if (Math.abs(player1AdPoints - player2AdPoints) > 1) {
							pointsToSetFinish = Math.min(d1, d2);
						} else if (Math.abs(player1AdPoints - player2AdPoints) == 1) {
							pointsToSetFinish = 1;
						} else {
							pointsToSetFinish = 2;
						}
					} else {
						pointsToSetFinish = Math.min(d1, d2);
					}
				} else {
					if (s.match.getResults(0, s.match.getBase().getCurrentSet()) >= s.match.getRule().getWin_point()
						&& s.match.getResults(1, s.match.getBase().getCurrentSet()) >= s.match.getRule().getWin_point()) {
				     	B5Application.l("koniec powinien byc?");
						pointsToSetFinish = 0;
					}
					else {
						pointsToSetFinish = 2;
					}
				
				}
			} else {
				// to jest zwykły gem, nie tiebreak
				if (pointsToSetFinish == 1 && s.match.getRule().getExternal_id() > 100 && s.match.getRule().getExternal_id() < 300) {
					int max = 4;
					if (s.match.getRule().getExternal_id() > 200 && s.match.getRule().getExternal_id() < 300) {
						// bez przewagi - gem kończy się na 4 punktach
					} else {
						// From deuce (3-3) on, the target becomes the lower score plus 2, e.g.
						// 4-3 gives max 5.
						if (Math.min(player1AdPoints, player2AdPoints) > 2) {
							// gra na przewagi - potrzebne dwa punkty przewagi
							max = Math.min(player1AdPoints, player2AdPoints) + 2;
						}
					}

					// Only the side leading in set results is checked; a level set score always
					// gives 9.
					int diff = s.match.getResults(s.getPlayerIndex(0), s.match.getBase().getCurrentSet()) - s.match.getResults(s.getPlayerIndex(1), s.match.getBase().getCurrentSet());
					if (diff > 0) {
						if ((max - player1AdPoints) == 1) {
							pointsToSetFinish = 1;
						} else {
							pointsToSetFinish = 9;
						}
					} else if (diff < 0) {
						if ((max - player2AdPoints) == 1) {
							pointsToSetFinish = 1;
						} else {
							pointsToSetFinish = 9;
						}
					} else {
						pointsToSetFinish = 9;
					}
				}
			}
		}
		return pointsToSetFinish;
	}
	
	
	
	public void addPoint(int player, String kind) {
		int lastPoint = 0;
		// read before the point: the game that makes the tiebreak score ends like any other game
		Boolean tiebreak = this.isTiebreak();
		String serve = "";
		// servePlayer is the 1-based match player while player is the 0-based screen side.
		if (s.match.servePlayer == (s.getPlayerIndex(player) + 1)) {
			serve = "S";
		}
		
		if (!TennisAdScore.showSmallPoints(s.match)) {
			// tradycyjna punktacja
			MatchSetPoint msp = s.match.addPoint(s.getPlayerIndex(player), MatchSetPoint.getKindId(s.getDiscipline(), kind), serve, 0);
			s.addPointsRow(player, serve, kind, String.valueOf(msp.getPoint()));
		} else {
			// małe punkty zapisywane jako "T"
			int ap = 0;
			if (player == 0) {
				player1AdPoints++;
				ap = player1AdPoints;
			} else {
				player2AdPoints++;
				ap = player2AdPoints;
			}

			// Serve side "T" marks a small point; delLastPoint and printPoints rely on it to tell
			// small points from game points.
			s.match.addPoint(s.getPlayerIndex(player), MatchSetPoint.getKindId(s.getDiscipline(), kind), "T", 0, 0);
			s.addPointsRow(player, String.valueOf(ap), kind, "NO");

			int tiebreakMaxPoint = s.match.getRule().getTiebreak_max_point();
			if (s.match.getBase().getCurrentSet() == s.match.getRule().getMax_set() 
					&& s.match.getRule().getFromJson("lastSetTiebreakMaxPoint") != 0) {
				tiebreakMaxPoint = s.match.getRule().getFromJson("lastSetTiebreakMaxPoint");
			}
			// Rules 101-199 need a two-point lead. Rules 201-299 end at the first to reach the
			// target.
			if (s.match.getRule().getExternal_id() > 100 && s.match.getRule().getExternal_id() < 200) {
				if (this.isTiebreak()) {
					if (Math.abs(player1AdPoints - player2AdPoints) > 1	&& (player1AdPoints >= tiebreakMaxPoint || player2AdPoints >= tiebreakMaxPoint)) {
						lastPoint = 1;
					}
				} else {
					// The game ends at 4 points with a two-point lead: 4-2 ends it, 4-3 does not.
					if (Math.abs(player1AdPoints - player2AdPoints) > 1 && (player1AdPoints > 3 || player2AdPoints > 3)) {
						lastPoint = 1;
					}
				}
			} else if (s.match.getRule().getExternal_id() > 200 && s.match.getRule().getExternal_id() < 300) {
				if (this.isTiebreak()) {
					if (player1AdPoints >= tiebreakMaxPoint || player2AdPoints >= tiebreakMaxPoint) {
						lastPoint = 1;
					}
				} else {
					if (player1AdPoints > 3 || player2AdPoints > 3) {
						lastPoint = 1;
					}
				}
			}

			
			if (lastPoint == 1) {
				// Tiebreak small points are not reset here.
				if (!this.isTiebreak()) {
					player1AdPoints = 0;// nowy gem - zerujemy małe punkty
					player2AdPoints = 0;
				}
				// The winning small point adds a second record, the game point, with the real
				// serve side.
				MatchSetPoint msp = s.match.addPoint(s.getPlayerIndex(player), MatchSetPoint.getKindId(s.getDiscipline(), kind), serve, 0);
				s.addPointsRow(player, serve, "", String.valueOf(msp.getPoint()));
			}

		}

		if (tiebreak) {
			// w tiebreaku zmiana serwisu co dwa punkty
			if (s.match.servePlayer == 1) {
				serveTimes1++;
			} else {
				serveTimes2++;
			}
			if (serveTimes1 == 2 || serveTimes2 == 2) {
				serveTimes1 = 0;
				serveTimes2 = 0;
				// 3 - servePlayer swaps 1 and 2.
				s.match.servePlayer = 3 - s.match.servePlayer;
			}
		} else {
			if (lastPoint == 1 ) {
				// koniec gema - zmiana serwisu
				serveTimes1 = 1;
				serveTimes2 = 1;
				s.match.servePlayer = 3 - s.match.servePlayer;
				// A game-end sync happens only when per-point syncing is off.
				if (!B5Application.getPreference("scoreSyncEveryPoint")) {
					s.sync();
				}
			}
		}
		s.refreshServe();
		viewRefreshAdScore();
		return;
	}

	public void delLastPoint(MatchSetPoint msp) {

		if (TennisAdScore.showSmallPoints(s.match)) {
			if (msp.getServeSide().compareTo("T") == 0) {
				// usunięty mały punkt; getServePlayer is the 1-based match player who won it, as
				// stored points carry a match player id in players_id
				if (msp.getServePlayer() == s.getPlayerIndex(0) + 1) {
					if (player1AdPoints > 0) {
						player1AdPoints--;
					}
				} else {
					if (player2AdPoints > 0) {
						player2AdPoints--;
					}
				}
			} else {
				// usunięty punkt gema - usuwamy też ostatni mały punkt i przeliczamy małe punkty
				s.match.delLastPoint(); // ostatni punkt
				// This keeps the points table in step with the extra removed record.
				if (s.currentPointsTL.getChildCount() > 0) {
					s.currentPointsTL.removeViewAt(0);
				}

				player1AdPoints = 0;
				player2AdPoints = 0;
				// The loop walks back over trailing "T" records to recount small points, stopping
				// at the first game point.
				int i = 1;
				MatchSetPoint mspNext;
				while ((mspNext = s.match.getLastPoint(i++)) != null) {
					if (mspNext.getServeSide().compareTo("T") != 0) {
						break;
					}
					if (mspNext.getServePlayer() == s.getPlayerIndex(0) + 1) {
						player1AdPoints++;
					}
					if (mspNext.getServePlayer() == s.getPlayerIndex(1) + 1) {
						player2AdPoints++;
					}
				}
			}
		}

		int was = s.match.servePlayer;
		// For an "S" record the server is taken from it; a small point leaves the serve; otherwise
		// it is the other player.
		if (msp.getServeSide().compareTo("S") == 0) {
			s.match.servePlayer = msp.getServePlayer();
		} else if (msp.getServeSide().compareTo("T") != 0) {
			s.match.servePlayer = 3 - msp.getServePlayer();
		}
		if (was != s.match.servePlayer) {
			serveTimes2 = 0;
			serveTimes1 = 0;
			// The first point of a tiebreak restores the counters to their starting value of 1.
			if (this.isTiebreak() && msp.getOrdinal_number() == 1) {
				serveTimes2 = 1;
				serveTimes1 = 1;
			}
		} else {
			// With the same server kept, one counter step is undone, never below 0.
			if (serveTimes1 > 0) {
				serveTimes1--;
			}
			if (serveTimes2 > 0) {
				serveTimes2--;
			}
		}
		s.refreshServe();
		viewRefreshAdScore();
		return;
	}

	private void viewRefreshAdScore() {
		// In a tiebreak the raw counts are shown.
		if (isTiebreak()) {
			s.p1smallPoints.setText("" + player1AdPoints);
			s.p2smallPoints.setText("" + player2AdPoints);
		} else {
			if (player1AdPoints == 0) {
				s.p1smallPoints.setText("0");
			} else if (player1AdPoints == 1) {
				s.p1smallPoints.setText("15");
			} else if (player1AdPoints == 2) {
				s.p1smallPoints.setText("30");
			} else if (player1AdPoints > 3 && player1AdPoints > player2AdPoints) {
				s.p1smallPoints.setText("AD");
			} else {
				s.p1smallPoints.setText("40");
			}

			if (player2AdPoints == 0) {
				s.p2smallPoints.setText("0");
			} else if (player2AdPoints == 1) {
				s.p2smallPoints.setText("15");
			} else if (player2AdPoints == 2) {
				s.p2smallPoints.setText("30");
			} else if (player2AdPoints > 3 && player1AdPoints < player2AdPoints) {
				s.p2smallPoints.setText("AD");
			} else {
				s.p2smallPoints.setText("40");
			}
		}

	}

	// odtwarza wiersze punktów i małe punkty z zapisanego meczu
	public void printPoints() {
		int p1 = 0;
		int p2 = 0;
		MatchSetPoint msp;
		for (int i = 0; i < s.match.getBase().getCurrentOrdinalNumber(); i++) {
			msp = s.match.getMatchSetPoint(0, i);

			// palec is the match player whose record exists for this ordinal.
			int palec = 0;
			if (msp == null) {
				msp = s.match.getMatchSetPoint(1, i);
				palec = 1;
			}

			if (msp != null) {
				if (msp.getServeSide().compareTo("T") == 0) {
					// small points are counted by screen side, as addPoint counts them
					if (s.getPlayerIndex(palec) == 0) {
						p1++;
						player1AdPoints++;
					} else {
						p2++;
						player2AdPoints++;
					}
					s.addPointsRow(s.getPlayerIndex(palec),	String.valueOf(s.getPlayerIndex(palec) == 0 ? p1 : p2), MatchSetPoint.getKindString(msp.getKind()), "NO");
				} else {
					// punkt gema - zerowanie małych punktów
					p2 = p1 = 0;
					player1AdPoints = 0;
					player2AdPoints = 0;
					s.addPointsRow(s.getPlayerIndex(palec), msp.getServeSide(),	MatchSetPoint.getKindString(msp.getKind()), String.valueOf(msp.getPoint()));
				}
			}
		}

		viewRefreshAdScore();
	}

}
