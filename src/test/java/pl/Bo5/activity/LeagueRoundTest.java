package pl.Bo5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.component.MatchComponent;
import pl.Bo5.component.NumberSlider;
import pl.Bo5.model.LeagueRoundGroup;
import pl.Bo5.model.Match;
import pl.Bo5.model.SimpleObservable;
import pl.Bo5.model.base.MatchPlayer;
import pl.Bo5.model.base.MatchSet;
import pl.Bo5.view.MatchResultAdd;
import pl.Bo5.view.tableAdapter.SingleResults;
import pl.Bo5.view.tableAdapter.SingleStats;
import pl.Bo5.view.tableAdapter.TeamsRacketResults;

/**
 * League round (Main → a league round button): group tabs, the results, statistics and team
 * tables, lock, refresh, hand-entered results. Data: stubs/server_data.json, round 21 (singles,
 * groups A and B) and round 22 (team round, Lions vs Tigers).
 */
@RunWith(RobolectricTestRunner.class)
public class LeagueRoundTest {
	private B5Application app;
	private ActivityController<LeagueRound> controller;

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	/** Opens a downloaded round as Main's button does; type above 0 stands in another round type. */
	private LeagueRound open(int round, int type) {
		pl.Bo5.model.base.LeagueRound lr = app.db.getLeagueRoundByExternalId(round);
		if (type > 0)
			lr = new pl.Bo5.model.base.LeagueRound(lr.get_id(), round, lr.getName(), lr.getLeague_season_name(), lr.getLeague_name(), 0, 1, lr.getPlayers_sort(), type);
		controller = Robolectric.buildActivity(LeagueRound.class, new Intent(app, LeagueRound.class).putExtra("LeagueRound", lr)).setup();
		return controller.get();
	}

	private LeagueRoundGroup group(int round, int index, String sort) {
		pl.Bo5.model.base.LeagueRound lr = app.db.getLeagueRoundByExternalId(round);
		if (sort != null)
			lr = new pl.Bo5.model.base.LeagueRound(lr.get_id(), round, "", "", "", 0, 1, sort, lr.getType());
		return new LeagueRoundGroup(app, app.db.getLeagueRoundGroups(lr.get_id(), false).get(index), lr);
	}

	/** Every text under the view, joined with "|". */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup && !(v instanceof NumberSlider))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += (i > 0 ? "|" : "") + texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static View find(View root, Predicate<View> is) {
		if (is.test(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && !(root instanceof MatchComponent) && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), is);
			if (found != null) return found;
		}
		return null;
	}

	private View table(Activity a) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
	}

	/** The first cell of the match (server id) in the shown table. */
	private View cell(Activity a, int match) {
		return find(table(a), v -> v instanceof MatchComponent && ((MatchComponent) v).match.getBase().getExternal_id() == match);
	}

	/** Chooses the item of the action bar's menu, as a tap on it does. */
	static MenuItem menu(Activity a, int id) {
		Menu menu = ((ActionMenuView) find(a.getWindow().getDecorView(), v -> v instanceof ActionMenuView)).getMenu();
		menu.performIdentifierAction(id, 0);
		return menu.findItem(id);
	}

	private static int icon(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	private void serverAt(String url) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("localServer", url).commit();
		B5Application.setServer(4);
	}

	/** Taps the match's cell and waits for MatchResultAdd. */
	private View resultDialog(LeagueRound round, int match) throws Exception {
		cell(round, match).performClick();
		TestSupport.idleUntil(() -> round.getFragmentManager().findFragmentByTag("") instanceof MatchResultAdd);
		return ((MatchResultAdd) round.getFragmentManager().findFragmentByTag("")).getDialog().findViewById(R.id.linearLayout1);
	}

	/** Taps score in the second player's slider of the set (1-based); the first gets the winning score. */
	private void loser(View dialog, int set, int score) {
		((ViewGroup) ((ViewGroup) dialog).getChildAt(5 * set - 1)).getChildAt(0).findViewById(score).performClick();
	}

	private void closes(LeagueRound round, int button) throws Exception {
		((MatchResultAdd) round.getFragmentManager().findFragmentByTag("")).getDialog().findViewById(button).performClick();
		TestSupport.idleUntil(() -> round.getFragmentManager().findFragmentByTag("") == null);
	}

	@Test
	public void teamRoundOpensFromMainOnMatchesTabWhoseButtonShowsTheGroup() throws Exception {
		app = TestSupport.download();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		find(main.findViewById(R.id.ll1), v -> v instanceof TextView && texts(v).startsWith("Team League")).performClick();
		LeagueRound round = Robolectric.buildActivity(LeagueRound.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ActionBar bar = round.getActionBar();
		assertEquals("Matches|Lions vs Tigers", bar.getTabAt(0).getText() + "|" + bar.getTabAt(1).getText());

		find(table(round), v -> v instanceof TextView && texts(v).equals("Lions vs Tigers")).performClick();
		shadowOf(round.getMainLooper()).idle();
		assertEquals(1, bar.getSelectedNavigationIndex());
		// TeamsResults: Lions' players head the columns, Tigers' the rows; John's row shows his side first
		assertTrue(texts(table(round)).endsWith("Ewa Kowalska|Anna Mazur|John Smith|Mary Jones|Lions vs Tigers"));
		assertEquals("0|3|6|8|9|||11|11|11||", texts(cell(round, 521)));
	}

	@Test
	public void singlesRoundHasATabPerGroupWithItsCrossTable() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(21, 0);
		ActionBar bar = round.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertTrue(texts(table(round)).endsWith("Piotr Lis|Adam Nowak|Marek Wójcik|Tomasz Zając|Group A\nCourt 4"));
		assertNotNull(cell(round, 501));

		bar.getTabAt(1).select();
		shadowOf(round.getMainLooper()).idle();
		assertTrue(texts(table(round)).endsWith("Jan Kowal|Olga Nowicka|Karl Weber|Group B"));
		assertEquals("3|0|11|11|11|||3|2|8||", texts(cell(round, 507)));
	}

	@Test
	public void statsMenuSwitchesBetweenStatisticsAndResults() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(21, 0);
		MenuItem stats = menu(round, R.id.action_stats);
		assertEquals(R.drawable.ic_queue, icon(stats));
		assertTrue(texts(table(round)).contains("MIEJSCE|Wygrane mecze|sety|z/s|z-s|małe punkty"));
		assertNull(cell(round, 501));

		menu(round, R.id.action_stats);
		assertEquals(R.drawable.ic_trophy, icon(stats));
		assertNotNull(cell(round, 501));

		// after a tab switch, a result entered by hand is counted in the statistics
		round.getActionBar().getTabAt(1).select();
		shadowOf(round.getMainLooper()).idle();
		round.getActionBar().getTabAt(0).select();
		shadowOf(round.getMainLooper()).idle();
		View dialog = resultDialog(round, 503);
		for (int set = 1; set <= 3; set++)
			loser(dialog, set, 5);
		closes(round, R.id.close);
		menu(round, R.id.action_stats);
		// Adam Nowak: first, with his 3:0 over Marek Wójcik as his second win
		assertTrue(texts(table(round)).startsWith("2|1|4|4|0|74|72|2|1|2|6|1|5|74|47|27|"));
	}

	@Test
	public void lockedTableOnlyTellsItIsReadOnly() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(21, 0);
		assertEquals(R.drawable.ic_lock, icon(menu(round, R.id.action_lock)));
		cell(round, 503).performClick();
		shadowOf(round.getMainLooper()).idle();
		assertEquals(round.getString(R.string.data_read_only), ShadowToast.getTextOfLatestToast());
		assertNull(round.getFragmentManager().findFragmentByTag(""));

		assertEquals(R.drawable.ic_unlock, icon(menu(round, R.id.action_lock)));
		// unlocked, a finished match can still only be looked at
		cell(round, 501).performClick();
		assertEquals(round.getString(R.string.score_read_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		resultDialog(round, 503);
	}

	@Test
	public void resultEnteredByHandIsShownAndUploadedByRefresh() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(21, 0);
		View dialog = resultDialog(round, 503);
		assertTrue(texts(dialog).startsWith("Set 1|Adam Nowak||Marek Wójcik||Set 2"));
		for (int set = 1; set <= 3; set++)
			loser(dialog, set, 5);
		closes(round, R.id.close);
		assertEquals("3|0|11|11|11|||5|5|5||", texts(cell(round, 503)));

		// refresh uploads; the icon shows the sync's progress and its end
		serverAt("http://127.0.0.1:1/");
		MenuItem refresh = menu(round, R.id.action_refresh);
		assertNotNull(refresh.getActionView());
		TestSupport.idleUntil(() -> refresh.getActionView() == null);
		assertEquals(R.drawable.ic_refresh_error, icon(refresh));
		assertEquals(round.getString(R.string.sync_error_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		serverAt(TestSupport.url());
		menu(round, R.id.action_refresh);
		TestSupport.idleUntil(() -> refresh.getActionView() == null);
		assertEquals(R.drawable.ic_refresh, icon(refresh));
		String server = TestSupport.http("admin/touch?match=503", null);
		assertTrue(server, server.contains("\"status\": 100") && server.contains("\"points\": 11"));
	}

	@Test
	public void resultDialogSavesWalksOverClearsAndCancels() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(21, 0);
		// match 504: Piotr Lis v Tomasz Zając
		loser(resultDialog(round, 504), 1, 7);
		closes(round, R.id.doFullSync);
		assertEquals("1|0|11|||||7||||", texts(cell(round, 504)));

		// one set can not finish it; the walkover's buttons name the loser
		resultDialog(round, 504);
		View buttons = round.getFragmentManager().findFragmentByTag("").getView();
		buttons.findViewById(R.id.close).performClick();
		assertEquals(round.getString(R.string.can_not_finish_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		buttons.findViewById(R.id.sendLog).performClick();
		AlertDialog who = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tomasz Zając", who.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		who.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> round.getFragmentManager().findFragmentByTag("") == null);
		assertEquals("3|0|11|11|11|||0|0|0||", texts(cell(round, 504)));

		resultDialog(round, 504);
		closes(round, R.id.startMatchOrSet);
		assertEquals("3|0|11|11|11|||0|0|0||", texts(cell(round, 504)));

		resultDialog(round, 504);
		round.getFragmentManager().findFragmentByTag("").getView().findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> round.getFragmentManager().findFragmentByTag("") == null);
		assertEquals("|||||||||||", texts(cell(round, 504)));
	}

	@Test
	public void withLeagueScoreATapOpensScoreAndTheTableRefetchesOnReturn() throws Exception {
		app = TestSupport.download();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("leagueScore", true).commit();
		LeagueRound round = open(21, 0);
		cell(round, 503).performClick();
		Intent score = shadowOf(round).getNextStartedActivity();
		assertEquals(Score.class.getName(), score.getComponent().getClassName());
		int id = score.getIntExtra("match_id", 0);
		assertEquals((int) app.db.getIds("matches").get(503), id);

		// what Score stores while the round waits
		controller.pause().stop();
		Match m = app.db.getMatch(id, false, app.getResources());
		for (int set = 1; set <= 3; set++) {
			m.setResults(0, set, 11);
			m.setResults(1, set, 4);
		}
		controller.restart().resume();
		assertEquals("3|0|11|11|11|||4|4|4||", texts(cell(round, 503)));
	}

	@Test
	public void teamRoundRefreshDownloadsAndReopensTheRound() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(22, 0);
		menu(round, R.id.action_refresh);
		TestSupport.idleUntil(() -> round.isFinishing());
		Intent again = shadowOf(round).getNextStartedActivity();
		assertEquals(22, ((pl.Bo5.model.base.LeagueRound) again.getSerializableExtra("LeagueRound")).getExternal_league_round_id());
	}

	@Test
	public void menuGoesBackToMainAndExitCloses() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(21, 0);
		menu(round, R.id.menu);
		assertEquals(Main.class.getName(), shadowOf(round).getNextStartedActivity().getComponent().getClassName());
		assertTrue(round.isFinishing());
		controller.pause().stop().destroy();

		LeagueRound other = open(21, 0);
		menu(other, R.id.action_exit);
		assertTrue(other.isFinishing());
		// a closed round's timer syncs no more
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void racketTeamRoundShowsPairsWithTeamTotalsOrAToastWithoutTeams() throws Exception {
		app = TestSupport.download();
		LeagueRound round = open(22, 3);
		round.getActionBar().getTabAt(1).select();
		shadowOf(round.getMainLooper()).idle();
		// rows: Ewa v John, Anna v Mary, then matches, sets and small points won by each team
		assertEquals("3|0|11|11|11|||6|8|9|||John Smith|||||||||||||Mary Jones|wygranych meczów|0|wygranych setów|1|małych punktów|55"
				+ "| vs |Tigers|Ewa Kowalska|Anna Mazur|2|6|73|Lions", texts(table(round)));

		open(21, 3).getActionBar().getTabAt(1).select();
		shadowOf(round.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Brak meczów!"));

		// a redraw builds the totals cells again: each keeps one listener on the group
		LeagueRoundGroup group = group(22, 0, null);
		TeamsRacketResults racket = new TeamsRacketResults(app, group);
		for (int i = 0; i < 2; i++)
			for (int row = racket.getRowCount() - 3; row < racket.getRowCount(); row++)
				for (int column = -1; column <= 1; column++)
					racket.getView(row, column, null, null);
		Field listeners = SimpleObservable.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertEquals(6, ((List<?>) listeners.get(group)).size());
	}

	@Test
	public void singlesTableHeadsPlayersByNameAndShowsTheRowPlayersSideFirst() throws Exception {
		app = TestSupport.download();
		SingleResults single = new SingleResults(app, group(21, 0, null));
		// players by surname: Lis, Nowak, Wójcik, Zając
		assertEquals("Group A\nCourt 4|Adam Nowak|Adam Nowak|x", texts(single.getView(-1, -1, null, null)) + "|" + texts(single.getView(-1, 1, null, null))
				+ "|" + texts(single.getView(1, -1, null, null)) + "|" + texts(single.getView(1, 1, null, null)));
		assertEquals("3|1|11|11|8|11||7|9|11|5|", texts(single.getView(1, 0, null, null)));
		assertEquals("1|3|7|9|11|5||11|11|8|11|", texts(single.getView(0, 1, null, null)));
	}

	@Test
	public void statsRankByMatchesThenSetsOrBySetsWonAndLeaveIdlePlayersBlank() throws Exception {
		app = TestSupport.download();
		assertEquals("Piotr Lis 3, Adam Nowak 1, Marek Wójcik 2, Tomasz Zając 4", places(group(21, 0, null)));
		assertEquals("Piotr Lis 2, Adam Nowak 3, Marek Wójcik 1, Tomasz Zając 4", places(group(21, 0, "WinSetsPoints")));

		LeagueRoundGroup team = group(22, 0, null);
		team.makeStats();
		SingleStats stats = new SingleStats(app, team);
		// Mary Jones played no point yet
		assertEquals("Mary Jones|||||", texts(stats.getView(0, -1, null, null)) + "|" + texts(stats.getView(0, 0, null, null))
				+ "|" + texts(stats.getView(0, 1, null, null)) + "|" + texts(stats.getView(0, 2, null, null)));
		assertEquals("1|1|3|0|3|33|23|10", texts(stats.getView(1, 0, null, null)) + "|" + texts(stats.getView(1, 1, null, null))
				+ "|" + texts(stats.getView(1, 2, null, null)) + "|" + texts(stats.getView(1, 3, null, null)));
	}

	@Test
	public void teamTotalsLeaveOutAScoredMatchOfPlayersWithoutTeam() throws Exception {
		app = TestSupport.download();
		// Adam Nowak beats Piotr Lis 11:5 in the team round's group, neither in a team
		pl.Bo5.model.base.LeagueRound lr = app.db.getLeagueRoundByExternalId(22);
		int group = app.db.getLeagueRoundGroups(lr.get_id(), false).get(0).get_id();
		app.db.beginTransaction();
		int match = (int) app.db.matchAoU(new pl.Bo5.model.base.Match(0, 0, group, 1, 100, 1, 1, 0), 0);
		for (int player = 1; player <= 2; player++) {
			int mp = (int) app.db.matchPlayersAdd(new MatchPlayer(0, 900 + player, app.db.getIds("players").get(player), 0, match));
			app.db.matchSetsAoU(new MatchSet(0, 0, mp, 1, 0, player == 1 ? 11 : 5));
		}
		app.db.commit();
		assertEquals(6, group(22, 0, null).getTeamStats(app.db.getIds("team").get(51)).setsWon);
	}

	private static String places(LeagueRoundGroup group) {
		group.makeStats();
		String s = "";
		for (int i = 0; i < group.getPlayersCount(); i++)
			s += (i > 0 ? ", " : "") + group.getPlayer(i).getFullName() + " " + group.getPlayerStats((int) group.getPlayer(i).get_id()).place;
		return s;
	}
}
