/*
 * Robolectric tests of the Score activity scoring matches through its tagged point buttons. The
 * matches play under the squash, badminton, table tennis and tennis rules the tests exercise, and
 * the tests check the shown scores, the status line and the match's serve fields. A match comes
 * either from a demo (TestSupport.demoScore or Main's example button) or from downloaded data
 * opened by stored(), which keeps its controller so a test can later recreate the activity. The
 * helpers tap buttons, read text views, open the "more" dialog and confirm undo. Each helper idles
 * the main looper so dialog fragments and posted work finish before the test asserts.
 */
package pl.Bo5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.fragment.Stoper;
import pl.Bo5.fragment.WebView;
import pl.Bo5.model.Session;
import pl.Bo5.model.base.Match;

/**
 * The referee screen: demo and stored matches scored point by point, undo, finish and upload.
 * Its live score, presenter screens and Result preview are in LiveScoreTest, PresenterTest and
 * ResultTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
	/**
	 * Set only by stored(). The recreation test reuses it, so a test must call stored() before
	 * recreating.
	 */
	private ActivityController<Score> controller;

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	/** Downloads the club's data and opens a stored tournament match as TournamentMatches does. */
	private Score stored(int matchId) throws Exception {
		// download() returns the application with the server data loaded. app.db.getIds maps the
		// data's own numbers (match 601, tournament 71) to the ids the Intent carries.
		B5Application app = TestSupport.download();
		Intent intent = new Intent(app, Score.class);
		intent.putExtra("match_id", (int) app.db.getIds("matches").get(matchId));
		intent.putExtra("tournament_id", (int) app.db.getIds("tournament").get(71));
		controller = Robolectric.buildActivity(Score.class, intent).setup();
		return controller.get();
	}

	/**
	 * Taps the button tagged kind n times in a player's row. Side 0 is the first player's row; any
	 * other value is the second player's. Each sport uses its own tag: "St", "S", "A" or "I" in
	 * these tests.
	 */
	private void points(Score s, int side, String kind, int n) {
		for (int i = 0; i < n; i++) {
			((ViewGroup) s.findViewById(side == 0 ? R.id.p1Buttons : R.id.p2Buttons)).findViewWithTag(kind).performClick();
		}
	}

	private String text(Score s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/**
	 * Scores in the current set as "first:second", for example "10:1". In tennis these are games.
	 */
	private String score(Score s) {
		return text(s, R.id.player1results) + ":" + text(s, R.id.player2results);
	}

	/**
	 * Points within the current game, used by tennis, for example "40:AD".
	 */
	private String small(Score s) {
		return text(s, R.id.player1smallpoints) + ":" + text(s, R.id.player2smallpoints);
	}

	/** The dialog shown last. */
	private static DialogFragment shown(Score s) {
		// Every dialog in these tests is shown with the empty tag, so this returns whichever one
		// is present, or null once it has been removed.
		return (DialogFragment) s.getFragmentManager().findFragmentByTag("");
	}

	/** Taps the item of the "more" dialog (opened first when item is not 0). */
	private static void more(Score s, int item) {
		// With item 0 only the dialog is opened, and it is left showing for the caller.
		shadowOf(s).clickMenuItem(R.id.action_buttons);
		// Idling commits the fragment transaction, so shown() can find the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		if (item != 0)
			shown(s).getDialog().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes the shown dialog with the back key: it leaves the screen for good. */
	private static void back(Score s) {
		// Back must remove the fragment, not just hide the dialog, and the null check proves it.
		shown(s).getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(s));
	}

	private void undo(Score s) {
		s.findViewById(R.id.pointsBack).performClick();
		// Undo asks for confirmation first. The positive button confirms, and idling lets the
		// change reach the views.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void demoSquashFromMainScoresASetTo11() throws Exception {
		new Session(RuntimeEnvironment.getApplication()).createLoginSession("referee", "token", "{}");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.exampleMatch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picking single squash in the sport dialog starts Score with a demo match. Its started
		// Intent is then built into a real activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_single_squash).performClick();
		Score s = Robolectric.buildActivity(Score.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Grégory Gaultier", text(s, R.id.player1name));

		s.findViewById(R.id.startMatchOrSet).performClick();
		// Scoring starts after the first player is chosen to serve from the left (p1SL).
		s.findViewById(R.id.p1SL).performClick();
		points(s, 0, "St", 10);
		points(s, 1, "St", 1);
		// At 10:1 the leader needs one more point, so the status reads set ball.
		assertEquals("10:1", score(s));
		assertEquals(s.getString(R.string.durring_set_set_ball), text(s, R.id.matchStatus));
		points(s, 0, "St", 1);
		// 11:1 ends the set. No finish dialog appears because the match goes on.
		assertEquals("11:1", score(s));
		assertEquals("1", text(s, R.id.player1sets));
		assertEquals(s.getString(R.string.set_finished), text(s, R.id.matchStatus));
		assertEquals(View.VISIBLE, s.findViewById(R.id.startMatchOrSet).getVisibility());
		assertEquals(s.getString(R.string.start_set), text(s, R.id.startMatchOrSet));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Starting the next set resets the score to 0:0 and moves 11:1 to the previous-sets line.
		s.findViewById(R.id.startMatchOrSet).performClick();
		assertEquals("0:0", score(s));
		assertEquals("11:1", text(s, R.id.previousSets));
		assertEquals(View.VISIBLE, s.findViewById(R.id.p1Buttons).getVisibility());
	}

	@Test
	public void badmintonSetNeedsTwoAheadUpTo30() {
		Score s = TestSupport.demoScore(2, 0);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p2SR).performClick();
		// At 20:20 one point is not enough, so 21:20 is only set ball; 22:21 after the next two
		// points is set ball again.
		points(s, 0, "S", 20);
		points(s, 1, "S", 20);
		points(s, 0, "S", 1);
		assertEquals("21:20", score(s));
		assertEquals(s.getString(R.string.durring_set_set_ball), text(s, R.id.matchStatus));
		points(s, 1, "S", 1);
		points(s, 0, "S", 1);
		assertEquals(s.getString(R.string.durring_set_set_ball), text(s, R.id.matchStatus));
		// 23:21 is two points clear, so the set ends.
		points(s, 0, "S", 1);
		assertEquals("23:21", score(s));
		assertEquals(s.getString(R.string.set_finished), text(s, R.id.matchStatus));

		// at 29:29 the next point ends the set
		s.findViewById(R.id.startMatchOrSet).performClick();
		points(s, 0, "S", 29);
		points(s, 1, "S", 30);
		assertEquals("29:30", score(s));
		// Besides the score, this checks that the set went to the second player, which levels the
		// sets at 1:1.
		assertEquals("1:1", text(s, R.id.player1sets) + ":" + text(s, R.id.player2sets));
	}

	@Test
	public void tennisAdScoring() {
		// servePlayer counts players from 1 in Match, so p1SR sets it to 1 and the receiver is 2.
		Score s = TestSupport.demoScore(4, 0);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SR).performClick();
		String[] seen = new String[8];
		// The points go to players 0, 0, 0, 1, 1, 1, 0, 1. They walk through 15, 30 and 40, reach
		// deuce at 40:40, give the advantage and return to deuce when the trailing player wins.
		int[] sides = { 0, 0, 0, 1, 1, 1, 0, 1 };
		for (int i = 0; i < sides.length; i++) {
			points(s, sides[i], "A", 1);
			seen[i] = small(s);
		}
		assertEquals("[15:0, 30:0, 40:0, 40:15, 40:30, 40:40, AD:40, 40:40]", java.util.Arrays.toString(seen));
		points(s, 1, "A", 1);
		assertEquals("40:AD", small(s));
		// From 40:AD the second player takes the game, so the games read 0:1 and the points reset.
		points(s, 1, "A", 1);
		assertEquals("0:1", score(s));
		assertEquals("0:0", small(s));
		// the receiver serves the next game
		assertEquals(2, s.match.servePlayer);

		// one game from the set, deuce is no set ball and advantage is
		for (int g = 0; g < 5; g++) {
			// Five games of four straight points take the first player to 5:1 in games.
			points(s, 0, "A", 4);
		}
		points(s, 0, "A", 3);
		points(s, 1, "A", 3);
		assertEquals("5:1 40:40", score(s) + " " + small(s));
		assertEquals(s.getString(R.string.durring_set), text(s, R.id.matchStatus));
		// A point won from deuce gives the advantage.
		points(s, 0, "A", 1);
		assertEquals(s.getString(R.string.durring_set_set_ball), text(s, R.id.matchStatus));
	}

	@Test
	public void tennisNoAdGameEndsAtFourPointsAndSixGamesWinTheSet() {
		// A second argument of 3 gives a game decided at deuce: after 3:3 the next point takes the
		// game.
		Score s = TestSupport.demoScore(4, 3);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SR).performClick();
		points(s, 0, "A", 3);
		points(s, 1, "A", 3);
		points(s, 1, "A", 1);
		assertEquals("0:1", score(s));
		// Six games of four points close the set at 6:1.
		for (int g = 0; g < 6; g++) {
			points(s, 0, "A", 4);
		}
		assertEquals("6:1", score(s));
		assertEquals("1", text(s, R.id.player1sets));
		assertEquals(s.getString(R.string.set_finished), text(s, R.id.matchStatus));
	}

	@Test
	public void tennisTiebreakFirstServerServesOnceThenEachTwice() {
		Score s = TestSupport.demoScore(4, 0);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SR).performClick();
		// Alternating games, one to each player, reach 6:6.
		for (int g = 0; g < 12; g++) {
			points(s, g % 2, "A", 4);
		}
		assertEquals("6:6", score(s));
		String order = "";
		for (int i = 0; i < 10; i++) {
			// servePlayer is read before each point, so "1221122112" lists who served points one
			// to ten.
			order += s.match.servePlayer;
			points(s, i % 2, "A", 1);
		}
		assertEquals("1221122112", order);
	}

	@Test
	public void badmintonCourtFollowsServersScoreAndTableTennisServeChangesEveryTwoPoints() {
		Score b = TestSupport.demoScore(2, 0);
		b.findViewById(R.id.startMatchOrSet).performClick();
		b.findViewById(R.id.p2SR).performClick();
		// serve as player/court (0 left, 1 right): a hand-out serves from the new server's score
		points(b, 0, "S", 1);
		// The serve court follows the new server's score: an odd score serves from court 0 and an
		// even one from court 1. At 1:0 this gives 1/0, player 2 on 1 gives 2/0, and undo back to
		// 2:0 gives 1/1.
		assertEquals("1/0", b.match.servePlayer + "/" + b.match.serveSide);
		points(b, 0, "S", 1);
		points(b, 1, "S", 1);
		assertEquals("2/0", b.match.servePlayer + "/" + b.match.serveSide);
		undo(b);
		assertEquals("1/1", b.match.servePlayer + "/" + b.match.serveSide);

		Score t = TestSupport.demoScore(3, 0);
		t.findViewById(R.id.startMatchOrSet).performClick();
		t.findViewById(R.id.p1SL).performClick();
		String servers = "";
		// Serve changes every two points until 10:10 and every point after. After 2 points it is
		// player 2, after 11 it is 2, after 20 it is 1, after 21 it is 2 and after 22 it is 1.
		int[][] rallies = { { 1, 1 }, { 0, 1 }, { 0, 9 }, { 1, 9 }, { 0, 1 }, { 1, 1 } };
		for (int[] r : rallies) {
			points(t, r[0], "I", r[1]);
			servers += t.match.servePlayer;
		}
		// servers after 0:1, 1:1, 10:1, 10:10, 11:10 and 11:11
		assertEquals("11:11 122121", score(t) + " " + servers);
		undo(t);
		// Undo from 11:11 back to 11:10 returns the serve to player 2 on court 0.
		assertEquals("2/0", t.match.servePlayer + "/" + t.match.serveSide);
	}

	@Test
	public void tennisUndoAndRotationKeepServeAndSmallPoints() {
		Score s = TestSupport.demoScore(4, 0);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SR).performClick();
		// a small point taken back leaves the serve where it was
		points(s, 0, "A", 1);
		undo(s);
		assertEquals("0:0", small(s));
		assertEquals(1, s.match.servePlayer);
		// a game taken back gives the serve back to the server of that game
		points(s, 0, "A", 4);
		assertEquals(2, s.match.servePlayer);
		undo(s);
		assertEquals("0:0", score(s));
		assertEquals("40:0", small(s));
		assertEquals(1, s.match.servePlayer);

		// sides rotated: the server and his 40 are on the right
		shadowOf(s).clickMenuItem(R.id.action_buttons);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.action_rotate).performClick();
		// Rotating swaps the display, so 40:0 now reads 0:40.
		assertEquals("0:40", small(s));
		points(s, 1, "A", 1);
		assertEquals("0:1", score(s));
		assertEquals("S", ((TextView) ((TableRow) s.currentPointsTL.getChildAt(0)).getChildAt(5)).getText().toString());
		// Nineteen more points are four games of four plus three points, which gives 0:5 in games,
		// 0:40 and set ball.
		points(s, 1, "A", 19);
		assertEquals("0:5", score(s));
		assertEquals("0:40", small(s));
		assertEquals(s.getString(R.string.durring_set_set_ball), text(s, R.id.matchStatus));
	}

	@Test
	public void undoWithinASetAndBackIntoThePreviousSet() throws Exception {
		Score s = stored(601);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SL).performClick();
		points(s, 0, "St", 2);
		points(s, 1, "St", 1);
		undo(s);
		assertEquals("2:0", score(s));
		// One row of the points table remains for each point still standing.
		assertEquals(2, s.currentPointsTL.getChildCount());
		// the server won the point before, so keeps the serve
		assertEquals(1, s.match.servePlayer);

		// Nine more points make 11:0 and end the set. Starting the next set and then undoing
		// reopens the finished set at 10:0, empties the previous-sets line and leaves ten point
		// rows.
		points(s, 0, "St", 9);
		s.findViewById(R.id.startMatchOrSet).performClick();
		undo(s);
		assertEquals("10:0", score(s));
		assertEquals(s.getString(R.string.durring_set_set_ball), text(s, R.id.matchStatus));
		assertEquals("", text(s, R.id.previousSets));
		assertEquals(10, s.currentPointsTL.getChildCount());

		// after the set is cleared, undo takes back the new point, not an old one
		s.match.clearCurrentSet();
		points(s, 1, "St", 1);
		undo(s);
		assertEquals("0:0", score(s));
	}

	@Test
	public void tennisUndoAfterReopeningTakesBackTheStoredSmallPoints() throws Exception {
		Score s = stored(606);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SR).performClick();
		// Five points are one game plus 15 in the next, so the display reads 1:0 15:0.
		points(s, 0, "A", 5);
		// reopened, the stored small points are taken back from the player who won them
		Score again = Robolectric.buildActivity(Score.class, s.getIntent()).setup().get();
		assertEquals("1:0 15:0", score(again) + " " + small(again));
		// The first undo removes the stored 15; the second removes the game and leaves 40:0.
		undo(again);
		assertEquals("1:0 0:0", score(again) + " " + small(again));
		undo(again);
		assertEquals("0:0 40:0", score(again) + " " + small(again));
	}

	@Test
	public void matchSurvivesSerializationWithItsPlayersAndTeams() throws Exception {
		Match base = TestSupport.demoScore(4, 10).match.getBase();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The match is round-tripped through Java serialization, and the assertions read players
		// and teams back from the copy.
		new ObjectOutputStream(bytes).writeObject(base);
		Match m = (Match) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// doubles: Janowicz (-12) plays with Radwańska for team 1, Wawrinka (-22) is team 2's second
		assertEquals("-22 1 -22", m.getPlayerByIndex(0) + " " + m.getPlayerTeam(-12) + " " + m.getPlayerByTeamIndexAndIndex(1, 1));
	}

	@Test
	public void moreDialogStopwatchAndWebDialogCloseForGoodOnBack() {
		Score s = TestSupport.demoScore(1, 0);
		more(s, 0);
		// Each back() asserts that the dialog fragment is gone, not only hidden.
		back(s);
		more(s, R.id.action_stoper);
		assertTrue(shown(s) instanceof Stoper);
		back(s);
		// a web dialog that is not full-screen (the video review's closes only with its button)
		new WebView(TestSupport.url()).show(s.getFragmentManager(), "");
		shadowOf(Looper.getMainLooper()).idle();
		back(s);
	}

	@Test
	public void videoReviewAndCommentComeBackWholeAfterRecreation() throws Exception {
		Score s = stored(601);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SL).performClick();
		more(s, R.id.action_video);
		String page = shadowOf((android.webkit.WebView) shown(s).getView().findViewById(R.id.webView2)).getLastLoadedUrl();
		// The review page is loaded for match 601.
		assertTrue(page, page.contains("videoReview.php?match_id=601&"));
		// rotated: the same page full-screen, over the "more" dialog
		s = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf((android.webkit.WebView) shown(s).getView().findViewById(R.id.webView2)).getLastLoadedUrl());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shown(s).getDialog().getWindow().getAttributes().width);

		// Closing the review leaves the "more" dialog, from which the comment dialog is opened.
		shown(s).getView().findViewById(R.id.fragmentWebViewClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		more(s, R.id.action_comment);
		s = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the comment field comes back prefilled with "[0:0] 0:0 - ".
		assertEquals("[0:0] 0:0 - ", ((TextView) shown(s).getView().findViewById(R.id.addMatchComment)).getText().toString());
	}

	@Test
	public void storedMatchScoredFinishedAndUploaded() throws Exception {
		Score s = stored(601);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SL).performClick();
		// Three sets of 11:0, with each set after the first started by hand, win the match and
		// bring up the finish question.
		for (int set = 0; set < 3; set++) {
			if (set > 0) s.findViewById(R.id.startMatchOrSet).performClick();
			points(s, 0, "St", 11);
		}
		AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.want_finish), shadowOf(finish).getMessage().toString());
		finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity does not finish at once after confirming, so the test waits for it.
		TestSupport.idleUntil(() -> s.isFinishing());

		// admin/touch reads match 601 back from the test server. The 33 point records are the
		// three sets of eleven points.
		JSONObject m = new JSONObject(TestSupport.http("admin/touch?match=601", null));
		assertEquals(Match.STATUS_FINISHED, m.getJSONArray("Matches").getJSONObject(0).getInt("status"));
		assertEquals(6, m.getJSONArray("MatchSets").length());
		assertEquals(33, m.getJSONArray("MatchSetPoints").length());
	}
}
