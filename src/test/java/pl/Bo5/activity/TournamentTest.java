/*
 * Robolectric tests that walk the tournament screens over the downloaded data. Main opens
 * TournamentCourts, whose court grid and menu start TournamentMatches or BracketView, and a match
 * button starts Score; started() checks each Intent's target class. The id() helper turns the
 * data's numbers into local ids, which every Intent and query here uses, so app must be set before
 * any helper runs. Calls to admin/touch change or read a match on the test server, and the tests
 * then check those changes against the local lists after a refresh or resume.
 */
package pl.Bo5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.Tournament;
import pl.Bo5.model.base.TournamentCourt;

/**
 * Tournament (Main → a tournament button → TournamentCourts → TournamentMatches). Data:
 * stubs/server_data.json, tournament 71 on courts 11, 12, 13; court 11 holds 601 (today 12:00),
 * 602 (finished, today 10:00) and 607 (tomorrow); court 12 holds 603 (a temporary player) and 605
 * (doubles); 604 has no court.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {
	/**
	 * Set at the start of each test; id(), courts(), matches() and rows() all read it.
	 */
	private B5Application app;

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	/**
	 * Maps a number from the server data, such as match 601 or court 12, to its local row id.
	 */
	private int id(String table, int external) {
		return app.db.getIds(table).get(external);
	}

	private TournamentCourts courts() {
		// TournamentCourts takes the Tournament object itself as an extra, while TournamentMatches
		// takes ids.
		Intent intent = new Intent(app, TournamentCourts.class).putExtra("Tournament", app.db.getTournament(id("tournament", 71)));
		return Robolectric.buildActivity(TournamentCourts.class, intent).setup().get();
	}

	/** The court's (0: none) match list as TournamentCourts opens it. */
	private ActivityController<TournamentMatches> matches(int court) {
		// Court 0 passes court_id 0, which selects the matches with no court; any other number is
		// mapped through id().
		Intent intent = new Intent(app, TournamentMatches.class).putExtra("tournament_id", id("tournament", 71)).putExtra("court_id", court > 0 ? id("court", court) : 0);
		return Robolectric.buildActivity(TournamentMatches.class, intent).setup();
	}

	private static ViewGroup list(Activity a) {
		return (ViewGroup) a.findViewById(R.id.ll);
	}

	/** The players line of every match button. */
	private static String players(Activity a) {
		// Keeps the text after the last newline of each button label, for example "Marco Rossi vs
		// Jonas Berg", joined with ", ". A label with no newline is kept whole because lastIndexOf
		// returns -1.
		String s = "";
		for (int i = 0; i < list(a).getChildCount(); i++) {
			String text = ((Button) list(a).getChildAt(i)).getText().toString();
			s += (i > 0 ? ", " : "") + text.substring(text.lastIndexOf('\n') + 1);
		}
		return s;
	}

	private static Intent started(Activity a, Class<?> type) {
		// Takes the next started Intent and asserts its target class. If nothing was started, the
		// null Intent throws on getComponent rather than failing an assertion.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void courtButtonOpensItsMatchesAndIsMarkedAsTheLastCourt() throws Exception {
		app = TestSupport.download();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((ViewGroup) main.findViewById(R.id.ll1)).getChildAt(2).performClick();
		TournamentCourts courts = Robolectric.buildActivity(TournamentCourts.class, started(main, TournamentCourts.class)).setup().get();
		ViewGroup row = (ViewGroup) list(courts).getChildAt(0);
		// The second button of the first row is labelled "Court 2", and the next assertion shows
		// it stands for court 12.
		assertEquals("Court 2", ((Button) row.getChildAt(1)).getText().toString());

		row.getChildAt(1).performClick();
		Intent intent = started(courts, TournamentMatches.class);
		assertEquals(id("court", 12), intent.getIntExtra("court_id", 0));
		// lastCourt holds the data's number 12, not the local id.
		assertEquals(12, B5Application.getIntPreference("lastCourt"));
		// On a freshly built courts screen the last court used is yellow and the other court is
		// white.
		row = (ViewGroup) list(courts()).getChildAt(0);
		assertEquals(Color.WHITE, ((Button) row.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.YELLOW, ((Button) row.getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void courtsMenuOpensCourtlessMatchesBracketAndExits() throws Exception {
		app = TestSupport.download();
		TournamentCourts courts = courts();
		shadowOf(courts).clickMenuItem(R.id.matchesWithoutCourt);
		// -1 as the default shows that court_id 0 was really sent.
		assertEquals(0, started(courts, TournamentMatches.class).getIntExtra("court_id", -1));
		shadowOf(courts).clickMenuItem(R.id.showBracket);
		Intent intent = started(courts, BracketView.class);
		assertEquals(id("tournament", 71), intent.getIntExtra("tournament_id", 0));
		shadowOf(courts).clickMenuItem(R.id.action_exit);
		assertTrue(courts.isFinishing());

		BracketView bracket = Robolectric.buildActivity(BracketView.class, intent).setup().get();
		shadowOf(bracket).clickMenuItem(R.id.action_exit);
		assertTrue(bracket.isFinishing());
	}

	@Test
	public void courtsRefreshUploadsThenPullsTheTournamentsChangedMatches() throws Exception {
		app = TestSupport.download();
		TournamentCourts courts = courts();
		// a point scored here (as Score stores it) and a match finished on the server
		app.db.getMatch(id("matches", 603), false, app.getResources()).setResults(0, 1, 5);
		// Status 100 finishes 601 on the server, as the later test also shows.
		TestSupport.http("admin/touch?match=601&status=100", null);
		shadowOf(courts).clickMenuItem(R.id.action_refresh);
		// Waits until the local query for court 11 returns two matches, after the refresh has
		// pulled 601's change.
		TestSupport.idleUntil(() -> app.db.getMatchesByTournamentAndCourt(id("tournament", 71), id("court", 11), true).getMatches().size() == 2);
		assertTrue(TestSupport.http("admin/touch?match=603", null).contains("\"points\": 5"));
	}

	@Test
	public void courtListsUnfinishedMatchesByStartResyncsOnResumeAndShowsFinishedOnesApart() throws Exception {
		app = TestSupport.download();
		// Status 0 reopens 602, so court 11 lists three unfinished matches.
		TestSupport.http("admin/touch?match=602&status=0", null);
		ActivityController<TournamentMatches> controller = matches(11);
		TournamentMatches court = controller.get();
		TestSupport.idleUntil(() -> list(court).getChildCount() == 3);
		// Ordered by start: 602 at 10:00, 601 at 12:00 (the match later listed as finished) and
		// 607 tomorrow.
		assertEquals("Marco Rossi vs Jonas Berg, Paul Martin vs Luis Garcia, Marco Rossi vs Paul Martin", players(court));

		TestSupport.http("admin/touch?match=601&status=100", null);
		// Pausing and resuming alone makes the list drop 601.
		controller.pause().resume();
		TestSupport.idleUntil(() -> list(court).getChildCount() == 2);

		shadowOf(court).clickMenuItem(R.id.completedMatches);
		Intent intent = started(court, TournamentMatches.class);
		assertTrue(intent.getBooleanExtra("completedMatches", false));
		TournamentMatches finished = Robolectric.buildActivity(TournamentMatches.class, intent).setup().get();
		Spanned label = (Spanned) ((Button) list(finished).getChildAt(0)).getText();
		assertEquals(1, list(finished).getChildCount());
		assertTrue(label.toString().startsWith(finished.getString(R.string.match_finished).toUpperCase() + "\n"));
		assertTrue(label.toString().endsWith("Paul Martin vs Luis Garcia"));
		// The first character of the label has a light grey ForegroundColorSpan (0xFFC0C0C0).
		assertEquals(0xFFC0C0C0, label.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
	}

	@Test
	public void courtlessListsMenuRefreshesPassesNoCourtOnAndOpensTheBracket() throws Exception {
		app = TestSupport.download();
		TournamentMatches none = matches(0).get();
		// Giving 604 court 11 on the server empties the courtless list once its refresh ends.
		TestSupport.http("admin/touch?match=604&court_id=11", null);
		// While the refresh runs, the refresh item carries an action view.
		assertNotNull(LeagueRoundTest.menu(none, R.id.action_refresh).getActionView());
		TestSupport.idleUntil(() -> list(none).getChildCount() == 0);
		shadowOf(none).clickMenuItem(R.id.completedMatches);
		assertEquals(0, started(none, TournamentMatches.class).getIntExtra("court_id", -1));
		shadowOf(none).clickMenuItem(R.id.showBracket);
		assertEquals(id("tournament", 71), started(none, BracketView.class).getIntExtra("tournament_id", 0));
	}

	@Test
	public void listWithoutATournamentDrawsNothingAndEndsItsRefresh() throws Exception {
		app = TestSupport.download();
		// With no extras at all, the refresh still ends (its action view clears) and nothing is
		// drawn.
		TournamentMatches none = Robolectric.buildActivity(TournamentMatches.class, new Intent(app, TournamentMatches.class)).setup().get();
		MenuItem refresh = LeagueRoundTest.menu(none, R.id.action_refresh);
		TestSupport.idleUntil(() -> refresh.getActionView() == null);
		assertEquals(0, list(none).getChildCount());
	}

	@Test
	public void temporaryPlayersMatchAsksBeforeScoringOthersScoreAtOnce() throws Exception {
		app = TestSupport.download();
		TournamentMatches court = matches(12).get();
		// 603 comes first on court 12. Its temporary player brings up a confirm dialog, and no
		// activity starts until the positive button is pressed.
		list(court).getChildAt(0).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(court.getString(R.string.match_is_for_temporary_user), shadowOf(ask).getMessage().toString());
		assertEquals(null, shadowOf(court).getNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(court.getMainLooper()).idle();
		assertEquals(id("matches", 603), started(court, Score.class).getIntExtra("match_id", 0));

		// 605 is a doubles match
		list(court).getChildAt(1).performClick();
		assertEquals(id("matches", 605), started(court, Score.class).getIntExtra("match_id", 0));
	}

	@Test
	public void courtlessMatchGetsTheChosenCourtThenOpensScore() throws Exception {
		app = TestSupport.download();
		TournamentMatches none = matches(0).get();
		list(none).getChildAt(0).performClick();
		shadowOf(none.getMainLooper()).idle();
		// The court dialog's grid. Child 2 of its first row is court 13, and choosing it stores
		// 604 under court 13 before Score opens.
		ViewGroup row = (ViewGroup) ((DialogFragment) none.getFragmentManager().findFragmentByTag("")).getView().findViewById(R.id.fragmentCCRoot);
		((ViewGroup) row.getChildAt(0)).getChildAt(2).performClick();
		assertEquals(id("matches", 604), started(none, Score.class).getIntExtra("match_id", 0));
		assertTrue(app.db.getMatchesByTournamentAndCourt(id("tournament", 71), id("court", 13), false).getMatches().get(id("matches", 604)) != null);
	}

	@Test
	public void courtDialogClosesForGoodOnBackAndComesBackWholeAfterRecreation() throws Exception {
		app = TestSupport.download();
		ActivityController<TournamentMatches> controller = matches(0);
		list(controller.get()).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("")).getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back removes the court dialog's fragment, so the next tap shows a new one.
		assertNull(controller.get().getFragmentManager().findFragmentByTag(""));

		// rotated while the dialog shows: the new screen has it and its court still goes to the match
		list(controller.get()).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is restored after recreation, and choosing court 13 from it still reaches
		// match 604.
		TournamentMatches none = controller.recreate().get();
		ViewGroup row = (ViewGroup) ((DialogFragment) none.getFragmentManager().findFragmentByTag("")).getView().findViewById(R.id.fragmentCCRoot);
		((ViewGroup) row.getChildAt(0)).getChildAt(2).performClick();
		assertEquals(id("matches", 604), started(none, Score.class).getIntExtra("match_id", 0));
		assertTrue(app.db.getMatchesByTournamentAndCourt(id("tournament", 71), id("court", 13), false).getMatches().get(id("matches", 604)) != null);
	}

	@Test
	public void courtGridHasThreeFourOrFiveButtonsARow() throws Exception {
		app = (B5Application) RuntimeEnvironment.getApplication();
		// 3 courts give one row of 3, 7 give 4 and 3, and 11 give 5, 5 and 1.
		assertEquals("3", rows(3));
		assertEquals("4 3", rows(7));
		assertEquals("5 5 1", rows(11));
	}

	private String rows(int count) {
		app.db.beginTransaction();
		// Each call adds a new tournament with count courts to the same database.
		int tournament = (int) app.db.tournamentAdd(new Tournament(0, count, "Cup", 0, 0));
		for (int i = 1; i <= count; i++)
			app.db.tournamentCourtAdd(new TournamentCourt(0, 0, tournament, (int) app.db.courtAdd(new Court(0, 100 * count + i, "" + i, ""))));
		app.db.commit();
		Intent intent = new Intent(app, TournamentCourts.class).putExtra("Tournament", app.db.getTournament(tournament));
		ViewGroup grid = list(Robolectric.buildActivity(TournamentCourts.class, intent).setup().get());
		String s = "";
		for (int i = 0; i < grid.getChildCount(); i++)
			s += (i > 0 ? " " : "") + ((ViewGroup) grid.getChildAt(i)).getChildCount();
		return s;
	}
}
