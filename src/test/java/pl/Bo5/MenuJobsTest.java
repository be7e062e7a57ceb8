/*
 * Robolectric tests driving the menus and dialogs of Login and Main. They cover settings, Wi-Fi
 * and exit, court labels and table scale from preferences, login to the local server, the about
 * dialog's two-step database clear, dialogs rebuilt after recreation, ACRA setup and the demo
 * chooser. Helpers log in through Session, click views and idle the main looper so posted work and
 * dialogs settle. TestSupport provides downloaded data, a test server and waiting, and tearDown
 * stops it after each test.
 */
package pl.Bo5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import com.inqbarna.tablefixheaders.TableFixHeaders;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.Bo5.activity.LeagueRound;
import pl.Bo5.activity.Login;
import pl.Bo5.activity.Main;
import pl.Bo5.activity.Preference;
import pl.Bo5.activity.Score;
import pl.Bo5.activity.TournamentCourts;
import pl.Bo5.communication.Utils;
import pl.Bo5.data.Database;
import pl.Bo5.model.Session;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.Tournament;
import pl.Bo5.model.base.TournamentCourt;

/**
 * The menus of Login and Main: settings, about (clear database), Wi-Fi, exit, crash reports and
 * the demo chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/** A user who logged in and turned crash reports on before this start of the app. */
	public static class ReportingApp extends B5Application {
		/**
		 * The preference and the session are written before super.onCreate, so the application's
		 * own startup sees crash reports on and a logged-in user.
		 */
		@Override
		public void onCreate() {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentReport", true).commit();
			new Session(this).createLoginSession("referee", "token", "{}");
			super.onCreate();
		}
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	private static B5Application app() {
		return (B5Application) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Login and a logged-in Main. */
	private static Activity[] screens() {
		// A login session is created before both screens are built.
		new Session(app()).createLoginSession("referee", "token", "{}");
		return new Activity[] {Robolectric.buildActivity(Login.class).setup().get(), Robolectric.buildActivity(Main.class).setup().get()};
	}

	private static void click(View button) {
		button.performClick();
		// Idling after the click runs the posted work, so dialogs and started activities are
		// visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static Dialog openMenuDialog(Activity screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search for the first TableFixHeaders under the view; null when there is none.
	 */
	private static TableFixHeaders table(View view) {
		if (view instanceof TableFixHeaders) return (TableFixHeaders) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TableFixHeaders t = table(((ViewGroup) view).getChildAt(i));
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void settingsMenuOpensTheSettingsScreen() {
		for (Activity screen : screens()) {
			shadowOf(screen).clickMenuItem(R.id.action_preference);
			assertEquals(Preference.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void courtFullNameLabelsTheCourts() {
		Database db = app().db;
		db.beginTransaction();
		// One tournament with one court numbered "5" and named "Centre Court", linked through a
		// TournamentCourt row.
		int t = (int) db.tournamentAdd(new Tournament(0, 71, "Club Open", 0, 0));
		db.tournamentCourtAdd(new TournamentCourt(0, 0, t, (int) db.courtAdd(new Court(0, 15, "5", "Centre Court"))));
		db.commit();
		Intent intent = new Intent(app(), TournamentCourts.class).putExtra("Tournament", db.getTournament(t));
		String[] labels = new String[2];
		for (int i = 0; i < 2; i++) {
			// With courtFullName off, the label is "Court 5", built from the number; with it on,
			// the label is the court's name.
			settings().edit().putBoolean("courtFullName", i == 1).commit();
			TournamentCourts courts = Robolectric.buildActivity(TournamentCourts.class, intent).setup().get();
			// The first button of the first row in the screen's court list.
			labels[i] = ((Button) ((LinearLayout) ((LinearLayout) courts.findViewById(R.id.ll)).getChildAt(0)).getChildAt(0)).getText().toString();
		}
		assertEquals("Court 5", labels[0]);
		assertEquals("Centre Court", labels[1]);
	}

	@Test
	public void viewScaleEnlargesTheLeagueTable() throws Exception {
		B5Application app = TestSupport.download();
		pl.Bo5.model.base.LeagueRound singles = null;
		// The last round of type 1 in the downloaded data is used.
		for (pl.Bo5.model.base.LeagueRound round : app.db.getLeagueRounds())
			if (round.getType() == 1) singles = round;
		int[] widths = new int[2];
		for (int i = 0; i < 2; i++) {
			settings().edit().putString("viewScale", i == 0 ? "1" : "1.5").commit();
			LeagueRound screen = Robolectric.buildActivity(LeagueRound.class, new Intent(app, LeagueRound.class).putExtra("LeagueRound", singles)).setup().get();
			TableFixHeaders table = table(screen.getWindow().getDecorView());
			// An unspecified measure gives the table its natural width at each scale, so the ratio
			// of the two widths should be 1.5.
			table.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			widths[i] = table.getMeasuredWidth();
		}
		assertEquals(1.5, (double) widths[1] / widths[0], 0.01);
	}

	@Test
	public void localServerSettingIsTheLocalServer() throws Exception {
		TestSupport.startServer();
		// the spinner's "local" chooses the server, not the session
		new Session(app()).setServer(0);
		// Login is built after the session's server is set to 0, so only the spinner choice can
		// point it to the test server.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((Spinner) login.findViewById(R.id.spinner1)).setSelection(4);
		((TextView) login.findViewById(R.id.txtUsername)).setText("referee");
		((TextView) login.findViewById(R.id.txtPassword)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		// Waits for the login request to finish; a successful login finishes Login.
		TestSupport.idleUntil(() -> login.isFinishing());
		// The server URL used afterwards is the test server's and Main is started next.
		assertEquals(TestSupport.url(), B5Application.getServerUrl());
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutDialogClearsTheDatabaseAfterTwoConfirmations() throws Exception {
		B5Application app = TestSupport.download();
		File ads = new File(B5Application.getAdPictureDir());
		// The download must have stored ad pictures for the clearing check to mean anything.
		assertTrue(ads.list().length > 0);
		// a result not yet sent
		app.db.matchAoU(app.db.getBaseMatch(app.db.getIds("matches").valueAt(0)), 0);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog about = openMenuDialog(main, R.id.clearDbBtn);
		assertEquals(B5Application.version, ((TextView) about.findViewById(R.id.appVersion)).getText().toString());

		// The first confirmation must open a second dialog instead of clearing; only the second
		// one empties the data.
		click(about.findViewById(R.id.clearDbBtn));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		confirm();
		// After clearing, Main shows its no-data view, its list is empty and the ad picture folder
		// is empty.
		assertEquals(View.VISIBLE, main.findViewById(R.id.noData).getVisibility());
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.ll1)).getChildCount());
		assertEquals(0, ads.list().length);

		click(about.findViewById(R.id.close));
		assertFalse(about.isShowing());
		// with the ad cache cleared the next sync fetches the ads again
		main.fullSync();
		TestSupport.idleUntil(() -> ads.list().length > 0);
	}

	@Test
	public void aboutDialogOnLoginHidesClearAndSendLog() {
		// On Login the about dialog is under a different menu id. It hides the clear and send-log
		// buttons and keeps the startMatchOrSet view shown.
		Dialog about = openMenuDialog(Robolectric.buildActivity(Login.class).setup().get(), R.id.downloadNewVersion);
		assertEquals(View.GONE, about.findViewById(R.id.clearDbBtn).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.sendLog).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.startMatchOrSet).getVisibility());
	}

	@Test
	public void mainsDialogsComeBackWholeAfterRecreation() {
		new Session(app()).createLoginSession("referee", "token", "{}");
		// The controller is kept, because recreate needs it.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		// rotated: each dialog is built again for the new Main
		openMenuDialog(main.get(), R.id.clearDbBtn);
		// After recreation, the latest dialog is the rebuilt about dialog, still offering the
		// clear button.
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.clearDbBtn).getVisibility());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.close));

		// The demo chooser is also rebuilt after recreation, and its squash choice still starts
		// Score.
		click(main.get().findViewById(R.id.exampleMatch));
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.action_single_squash));
		assertEquals(Score.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		openMenuDialog(main.get(), R.id.action_presenter);
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The rebuilt presenter dialog shows the same IPv4 address Utils returns.
		assertEquals(Utils.getIPAddress(true), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.presenter_option_ip)).getText().toString());
	}

	@Test
	public void wifiMenuOpensWifiSettingsAndExitCloses() {
		for (Activity screen : screens()) {
			shadowOf(screen).clickMenuItem(R.id.action_wifi);
			// Both screens open the system Wi-Fi settings and finish on exit.
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
			shadowOf(screen).clickMenuItem(R.id.action_exit);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	@Config(application = ReportingApp.class)
	public void crashReportsOnStartAcraWithTheAppData() throws Exception {
		ErrorReporter reporter = ACRA.getErrorReporter();
		// The private handler field is read so the handler in place before ACRA can be put back in
		// the finally block.
		Field previous = ErrorReporter.class.getDeclaredField("mDfltExceptionHandler");
		previous.setAccessible(true);
		try {
			assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());
			assertEquals(B5Application.version, reporter.getCustomData("B5_APP_VER"));
			// The database version reported to ACRA is expected to be "23".
			assertEquals("23", reporter.getCustomData("B5_DB_VER"));
			assertEquals(B5Application.getServerUrl(), reporter.getCustomData("B5_SERVER"));
			assertEquals("referee", reporter.getCustomData("B5_LOGIN"));
		} finally {
			// ACRA keeps itself in static fields: the next test's application starts without it
			Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(reporter));
			// Both static fields are set to null so no ACRA instance survives into later tests.
			for (String name : new String[] {"mApplication", "errorReporterSingleton"}) {
				Field f = ACRA.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	@Test
	public void crashReportsOffLeaveAcraOut() {
		// The default application never sets sentReport, so ACRA must not be installed as the
		// default handler. This relies on the cleanup in the test above.
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
	}

	@Test
	public void demoChooserOpensScoreForEachDiscipline() {
		new Session(app()).createLoginSession("referee", "token", "{}");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// button(s) to tap, then the discipline and team Score gets
		Object[][] demos = {{new int[] {R.id.action_single_squash}, 1, 0}, {new int[] {R.id.action_double_squash}, 1, 1},
				{new int[] {R.id.action_single_badminton}, 2, 0}, {new int[] {R.id.action_double_badminton}, 2, 1},
				{new int[] {R.id.action_single_pingpong}, 3, 0}, {new int[] {R.id.action_double_pingpong}, 3, 1},
				{new int[] {R.id.action_single_racetlon}, 5, 0}, {new int[] {R.id.action_double_racetlon}, 5, 1},
				{new int[] {R.id.action_single_tenis, R.id.action_ad_score}, 4, 0}, {new int[] {R.id.action_single_tenis, R.id.action_noad_score}, 4, 3},
				{new int[] {R.id.action_double_tenis, R.id.action_junior_score}, 4, 15}};
		// Each demo opens the chooser again. Tennis takes two taps, a format and then a score
		// type; the other disciplines take one.
		for (Object[] demo : demos) {
			click(main.findViewById(R.id.exampleMatch));
			Dialog chooser = ShadowDialog.getLatestDialog();
			ViewGroup root = (ViewGroup) chooser.findViewById(R.id.fragmentCCRoot);
			int[] taps = (int[]) demo[0];
			if (taps.length == 2) {
				click(chooser.findViewById(taps[0]));
				// tennis shows its score types in place of the disciplines
				assertNull(shadowOf(main).getNextStartedActivity());
				assertEquals(View.VISIBLE, root.getChildAt(0).getVisibility());
				assertEquals(View.GONE, root.getChildAt(1).getVisibility());
				assertEquals(View.GONE, root.getChildAt(2).getVisibility());
			}
			// The last tap starts Score with the row's discipline and team and closes the chooser.
			click(chooser.findViewById(taps[taps.length - 1]));
			Intent score = shadowOf(main).getNextStartedActivity();
			assertEquals(Score.class.getName(), score.getComponent().getClassName());
			assertEquals(demo[1], score.getIntExtra("discipline", 0));
			assertEquals(demo[2], score.getIntExtra("team", -1));
			assertFalse(chooser.isShowing());
		}
	}
}
