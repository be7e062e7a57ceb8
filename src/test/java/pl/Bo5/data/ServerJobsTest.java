/*
 * Tests the club server jobs: login, logout, full sync, upload, tournament diff, log sending, app
 * update and bracket pages. Most tests go through TestSupport's server, but serve() starts a local
 * HttpServer with a canned reply so malformed data can be fed in. Jobs report through the shared
 * ok and err callbacks into result, and await() blocks until one of them fires and then resets it.
 * Activities are built with Robolectric, and their dialogs and toasts are read through shadows.
 */
package pl.Bo5.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.zip.ZipFile;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.activity.BracketView;
import pl.Bo5.activity.Login;
import pl.Bo5.activity.Main;
import pl.Bo5.activity.TournamentMatches;
import pl.Bo5.model.Match;
import pl.Bo5.model.Session;

/**
 * The club server jobs (login, logout, sync, upload, tournament diff, logs, update, bracket)
 * against the stand-in, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private final B5Application app = (B5Application) RuntimeEnvironment.getApplication();
	/**
	 * Shared by ok, err and await: -2 means still running, -1 means success, and any other value
	 * is the code passed to err.
	 */
	private final int[] result = {-2};
	private final OnSyncCompleted ok = () -> result[0] = -1;
	private final OnSyncError err = code -> result[0] = code;
	/**
	 * The extra server started by serve(), if any; tearDown stops it with no delay.
	 */
	private HttpServer other;

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
		if (other != null) other.stop(0);
	}

	/** Points the app at a local server answering each request with reply[0]; returns the last request's headers. */
	private Headers[] serve(String[] reply) throws Exception {
		// An array, so the handler lambda can store the request headers for the test to read
		// afterwards.
		Headers[] sent = {null};
		// Port 0 lets the system pick a free port, which is read back when storing the localServer
		// preference.
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> {
			sent[0] = x.getRequestHeaders();
			// reply[0] is read on every request, so a test can change the reply between jobs
			// without restarting the server.
			byte[] b = reply[0].getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		other.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("localServer", "http://127.0.0.1:" + other.getAddress().getPort() + "/").commit();
		// The Session is switched to server 4 only after localServer has been stored.
		new Session(app).setServer(4);
		return sent;
	}

	/** Waits for a task started with ok/err: -1 when it succeeded, else its error code. */
	private int await() throws Exception {
		// Waits until ok or err has fired; it is reset to -2 afterwards, so the next await waits
		// for a new job rather than returning at once.
		TestSupport.idleUntil(() -> result[0] != -2);
		int r = result[0];
		result[0] = -2;
		return r;
	}

	private void login() throws Exception {
		TestSupport.startServer();
		new Authentication(app, ok, err).execute("referee", "secret");
		assertEquals(-1, await());
	}

	/** The message of the first alert shown after the progress dialogs. */
	private String alert() throws Exception {
		// ProgressDialog is an AlertDialog subclass, so progress dialogs are skipped and only a
		// real alert ends the wait.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Starts set 1 of a downloaded match and scores one point for each side, as Score does. */
	private Match score(int matchId) {
		// getIds maps server ids to local ids, so the match is looked up by its local id.
		Match match = app.db.getMatch(app.db.getIds("matches").get(matchId), false, app.getResources());
		match.startSet();
		match.addPoint(0, 1, "L", 3);
		match.addPoint(1, 1, "R", 7);
		return match;
	}

	private JSONObject server(String path) throws Exception {
		return new JSONObject(TestSupport.http(path, null));
	}

	private String file(String name) throws Exception {
		// The \A delimiter makes the whole file a single token; an empty file yields the empty
		// string.
		Scanner in = new Scanner(new FileInputStream(app.getFileStreamPath(name)), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	private Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Opens the about dialog from Main's menu and clicks one of its buttons. */
	private void about(Main main, int button) {
		// The menu item with id clearDbBtn opens the about dialog, whose buttons the tests click.
		shadowOf(main).clickMenuItem(R.id.clearDbBtn);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void loginStoresSessionWipesLocalDataAndOpensMain() throws Exception {
		TestSupport.startServer();
		app.db.beginTransaction();
		// A tournament stored before login, so the test can show below that a successful login
		// wipes local data.
		app.db.tournamentAdd(new pl.Bo5.model.base.Tournament(0, 1, "Old", 1, 0));
		app.db.commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((Spinner) login.findViewById(R.id.spinner1)).setSelection(4);
		((TextView) login.findViewById(R.id.txtUsername)).setText("referee");
		((TextView) login.findViewById(R.id.txtPassword)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// A wrong password brings the authorization error alert and leaves no session.
		assertEquals(login.getString(R.string.authorization_error), alert());
		assertFalse(new Session(app).isLoggedIn());

		((TextView) login.findViewById(R.id.txtPassword)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		// A successful login finishes Login and starts Main.
		TestSupport.idleUntil(() -> login.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		Session session = new Session(app);
		assertEquals("#1E5AA8", session.getColorFromSettings("main"));
		// The stored token is accepted by the server: error 0 on the download endpoint.
		assertEquals(0, new JSONObject(TestSupport.http("android/api8.php", "login=referee&oauth=" + session.getOAuth())).getInt("error"));
		assertEquals(0, app.db.getTournaments().size());
		// club settings that are no JSON give no colour
		session.createLoginSession("referee", session.getOAuth(), "");
		assertEquals("", new Session(app).getColorFromSettings("main"));
	}

	@Test
	public void loginFailsOnReplyWithoutSession() throws Exception {
		login();
		String[] reply = {"<html>busy</html>"};
		Headers[] sent = serve(reply);
		new Authentication(app, ok, err).execute("referee", "secret");
		// An HTML reply fails with code 0, and the request carries no Content-Encoding header.
		assertEquals(0, await());
		assertNull(sent[0].getFirst("Content-Encoding"));
		// A JSON reply with authentication and club_settings fields is also expected to fail with
		// code 0.
		reply[0] = "{\"authentication\":1,\"club_settings\":\"e30=\"}";
		new Authentication(app, ok, err).execute("referee", "secret");
		assertEquals(0, await());
	}

	@Test
	public void logoutFromMainEndsTokenAndOpensLogin() throws Exception {
		login();
		String token = new Session(app).getOAuth();
		Main main = main();
		shadowOf(main).clickMenuItem(R.id.action_logged_as);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Logout is the popup's first item and needs the confirmation dialog's positive button.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> main.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new Session(app).isLoggedIn());
		// After logout the old token is refused with error 1, so the token is ended on the server
		// and not only cleared locally.
		assertEquals(1, new JSONObject(TestSupport.http("android/api8.php", "login=referee&oauth=" + token)).getInt("error"));
	}

	@Test
	public void fullSyncShowsRoundsTournamentClubAndAd() throws Exception {
		login();
		Main main = main();
		LinearLayout buttons = main.findViewById(R.id.ll1);
		main.findViewById(R.id.doFullSync).performClick();
		TestSupport.idleUntil(() -> buttons.getChildCount() > 0);
		// The three buttons hold two items checked below: rounds text first and the Club Open
		// tournament third.
		assertEquals(3, buttons.getChildCount());
		assertEquals("Squash League\nSeason 2024/25\nRound 3", ((TextView) buttons.getChildAt(0)).getText().toString());
		assertTrue(((TextView) buttons.getChildAt(2)).getText().toString().endsWith("Club Open"));
		assertEquals("Riverside Racket Club", ((TextView) main.findViewById(R.id.club)).getText().toString());
		// The downloaded ad image is set as Main's background; its width is checked to be 320.
		assertEquals(320, ((BitmapDrawable) main.findViewById(R.id.main_layout).getBackground()).getBitmap().getWidth());

		// With a token the server refuses, the sync shows the denied alert and keeps the three
		// buttons it already had.
		new Session(app).createLoginSession("referee", "expired", "{}");
		main.findViewById(R.id.doFullSync).performClick();
		assertEquals(main.getString(R.string.sync_error_denied), alert());
		assertEquals(3, buttons.getChildCount());
	}

	@Test
	public void uploadSendsLocalResultsAndStoresServerIds() throws Exception {
		TestSupport.download();
		score(601);
		// Scoring makes the match pending for upload, with type S.
		assertEquals("S", app.db.getNoSyncedMatch().get(0).getType());
		new SyncUp(app, app.db, ok, err).execute("");
		assertEquals(-1, await());
		// After upload, all three pending queues (matches, sets and points) are empty.
		assertEquals(0, app.db.getNoSyncedMatch().size() + app.db.getNoSyncedMatchSet().size() + app.db.getNoSyncedMatchSetPoint().size());

		// Reads back what the server now holds for match 601.
		JSONObject sent = server("admin/touch?match=601");
		assertEquals(1, sent.getJSONArray("Matches").getJSONObject(0).getInt("status"));
		JSONArray sets = sent.getJSONArray("MatchSets");
		assertEquals(2, sets.length());
		assertEquals(1, sets.getJSONObject(0).getInt("points"));
		assertEquals(1, sets.getJSONObject(1).getInt("points"));
		JSONArray points = sent.getJSONArray("MatchSetPoints");
		assertEquals(2, points.length());
		SparseArray<Integer> local = app.db.getIds("match_set_point");
		// The ids of the server's points are found as keys in the local id map, so upload stored
		// the server ids for the local rows.
		assertNotNull(local.get(points.getJSONObject(0).getInt("id")));
		assertNotNull(local.get(points.getJSONObject(1).getInt("id")));
		assertNotNull(app.db.getIds("match_sets").get(sets.getJSONObject(0).getInt("id")));
	}

	@Test
	public void tournamentMatchesBringServerChangesOnResumeAndRefresh() throws Exception {
		TestSupport.download();
		// Changes match 604 on court 11 on the server side before the screen opens; opening the
		// screen brings that change in.
		server("admin/touch?match=604&court_id=11");
		Intent intent = new Intent(app, TournamentMatches.class).putExtra("tournament_id", app.db.getTournaments().get(0).get_id())
				.putExtra("court_id", app.db.getIds("court").get(11));
		TournamentMatches screen = Robolectric.buildActivity(TournamentMatches.class, intent).setup().get();
		LinearLayout list = screen.findViewById(R.id.ll);
		// The list is rebuilt asynchronously, so the test waits until the player's name appears in
		// it.
		TestSupport.idleUntil(() -> text(list).contains("Erik Larsen"));

		server("admin/touch?match=603&court_id=11");
		shadowOf(screen).clickMenuItem(R.id.action_refresh);
		// After a second server-side change, the refresh menu item brings it in without reopening
		// the screen.
		TestSupport.idleUntil(() -> text(list).contains("Tom Baker"));
	}

	private static String text(LinearLayout list) {
		String s = "";
		// Joins each child's text with a newline; every child is expected to be a TextView.
		for (int i = 0; i < list.getChildCount(); i++) s += ((TextView) list.getChildAt(i)).getText() + "\n";
		return s;
	}

	@Test
	public void tournamentDiffTakesNullCourtAndUnknownRule() throws Exception {
		TestSupport.download();
		JSONObject diff = server("admin/touch?match=601");
		// The existing match gets a JSON null court, which the diff must accept.
		JSONObject changed = diff.getJSONArray("Matches").getJSONObject(0).put("court_id", JSONObject.NULL);
		// A deep copy by reparsing, so the new id 777 and unknown rule 999 change only the added
		// match and not the first.
		diff.getJSONArray("Matches").put(new JSONObject(changed.toString()).put("id", 777).put("rule_id", 999));
		serve(new String[] {diff.toString()});
		new SyncUp(app, SyncUp.MODE_DIFF_MATCHES, app.db, ok, err).execute("1");
		assertEquals(-1, await());
		// The diff succeeded and stored the added match under its server id 777.
		assertNotNull(app.db.getIds("matches").get(777));
	}

	@Test
	public void sendLogDeliversBothReports() throws Exception {
		TestSupport.download();
		score(601);
		// Removed so that the wait below sees the report written by this sync, not an earlier one.
		app.deleteFile("syncdown.report");
		Main main = main();
		main.findViewById(R.id.doFullSync).performClick();
		TestSupport.idleUntil(() -> app.getFileStreamPath("syncdown.report").exists());
		about(main, R.id.sendLog);
		// This alert's text is compared to a literal, not a string resource.
		assertEquals("Logi wysłane!", alert());
		JSONObject log = server("android/send_log.php").getJSONArray("logs").getJSONObject(0);
		assertEquals("referee", log.getString("login"));
		// content holds the download report, which names the download endpoint; upload holds the
		// upload report, which carries the sent points.
		assertTrue(log.getString("content").contains("android/api8.php"));
		assertTrue(log.getString("upload").contains("MatchSetPoints"));
	}

	@Test
	public void updateDownloadsPackageAndStartsInstaller() throws Exception {
		TestSupport.startServer();
		new Session(app).createLoginSession("referee", "token", "{}");
		Main main = main();
		// In the about dialog, the button with id startMatchOrSet starts the update download.
		about(main, R.id.startMatchOrSet);
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must be a readable zip that holds version.txt.
		assertNotNull(new ZipFile(install.getData().getPath()).getEntry("version.txt"));
	}

	@Test
	public void bracketLoadsEachCategoryPage() throws Exception {
		TestSupport.download();
		Intent intent = new Intent(app, BracketView.class).putExtra("tournament_id", app.db.getTournaments().get(0).get_id());
		BracketView view = Robolectric.buildActivity(BracketView.class, intent).setup().get();
		WebView web = view.findViewById(R.id.webView1);
		// A URL template whose %d is filled with the category id: 81 for the first tab, 82 for the
		// second.
		String url = TestSupport.url() + "tv/d%d?lang=" + B5Application.getLanguage();
		assertEquals(String.format(url, 81), shadowOf(web).getLastLoadedUrl());
		view.getActionBar().selectTab(view.getActionBar().getTabAt(1));
		assertEquals(String.format(url, 82), shadowOf(web).getLastLoadedUrl());
		// The path after the server URL is fetched directly to check the second category's page
		// content.
		assertTrue(TestSupport.http(String.format(url, 82).substring(TestSupport.url().length()), null).contains("Martin / Garcia"));
	}

	@Test
	public void onlyTodayMatchesAndLogAllSendDataShapeTheDownload() throws Exception {
		// Both preferences are set before the download so they shape it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlyTodayMatches", true).putBoolean("logAllSendData", true).commit();
		TestSupport.download();
		assertEquals(app.getString(R.string.toast_download_only_todays_matches), ShadowToast.getTextOfLatestToast());
		SparseArray<Integer> matches = app.db.getIds("matches");
		// With only today's matches on, match 503 is kept while 501 and 505 are left out.
		assertNotNull(matches.get(503));
		assertNull(matches.get(501));
		assertNull(matches.get(505));
		String report = file("syncdown.report");
		assertTrue(report.contains("onlyTodayMatches=true") && report.contains("logAllSendData=true"));
		// The report records the preference values but must not contain the session token.
		assertFalse(report.contains(new Session(app).getOAuth()));
	}

	@Test
	public void failedDownloadKeepsDataAndTellsOfflineFromServerDown() throws Exception {
		login();
		Main main = main();
		LinearLayout buttons = main.findViewById(R.id.ll1);
		main.findViewById(R.id.doFullSync).performClick();
		TestSupport.idleUntil(() -> buttons.getChildCount() > 0);
		// The server process is killed and awaited, so the next sync cannot reach it.
		TestSupport.server.destroy();
		TestSupport.server.waitFor();
		main.findViewById(R.id.doFullSync).performClick();
		// With the server down, the alert is sync_error_info.
		assertEquals(main.getString(R.string.sync_error_info), alert());
		// Once pingHost is empty, the same failure is reported as no connection, so the message
		// depends on that setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pingHost", "").commit();
		main.findViewById(R.id.doFullSync).performClick();
		assertEquals(main.getString(R.string.sync_error_no_connection), alert());
		// Failed syncs keep the three buttons from the earlier successful sync.
		assertEquals(3, buttons.getChildCount());
	}

	@Test
	public void brokenDownloadKeepsDataAndUnknownRuleIsNone() throws Exception {
		TestSupport.download();
		int matches = app.db.getIds("matches").size();
		JSONObject full = new JSONObject(TestSupport.http("android/api8.php", "login=referee&oauth=" + new Session(app).getOAuth()));
		// Without TournamentCourts the download fails with code 0 and the stored match count is
		// unchanged.
		Object courts = full.remove("TournamentCourts");
		String[] reply = {full.toString()};
		serve(reply);
		new SyncDown(app, app.db, ok, err).execute("");
		assertEquals(0, await());
		assertEquals(matches, app.db.getIds("matches").size());
		// With courts restored, an unknown rule id no longer fails the download, and the match
		// count stays the same.
		full.put("TournamentCourts", courts).getJSONArray("Matches").getJSONObject(0).put("rule_id", 999);
		reply[0] = full.toString();
		new SyncDown(app, app.db, ok, err).execute("");
		assertEquals(-1, await());
		assertEquals(matches, app.db.getIds("matches").size());
		// A reply without clubName also fails with code 0.
		full.remove("clubName");
		reply[0] = full.toString();
		new SyncDown(app, app.db, ok, err).execute("");
		assertEquals(0, await());
	}

	@Test
	public void removedPointsAreDroppedOnServerAndLocalOnesNotSent() throws Exception {
		TestSupport.download();
		Match match = score(601);
		new SyncUp(app, app.db, ok, err).execute("");
		assertEquals(-1, await());
		// The point already uploaded is deleted; then a point is added and deleted before it was
		// ever sent.
		match.delLastPoint();
		int localOnly = match.addPoint(0, 1, "L", 9).get_id();
		match.delLastPoint();
		// This SyncUp is built with an extra true argument, unlike the earlier upload.
		new SyncUp(app, app.db, ok, err, true).execute("");
		assertEquals(-1, await());

		// The server keeps only one of the two uploaded points after the deleted one is dropped.
		assertEquals(1, server("admin/touch?match=601").getJSONArray("MatchSetPoints").length());
		assertEquals(0, app.db.getNoSyncedMatchSetPoint().size());
		String sent = file("syncup.report");
		// Parses the JSON that follows data= in the upload report to see exactly which points were
		// sent.
		JSONArray points = new JSONObject(sent.substring(sent.indexOf("data=") + 5, sent.indexOf("}]\n") + 1)).getJSONArray("MatchSetPoints");
		assertEquals(1, points.length());
		// The point that existed only locally was never sent.
		assertTrue(points.getJSONObject(0).getInt("_id") != localOnly);
	}
}
