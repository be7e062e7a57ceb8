/*
 * Drives the presenter features under Robolectric. One test watches a second device's live score:
 * the same process scores a match on port 6080 while Result polls it through 127.0.0.1. Another
 * stands in for presenter screens by listening on port 6000 and collects every event the scoring
 * screen pushes to each configured address. A third checks the cast companion launch. It asks for
 * the store page when the package is missing, and starts the package's launcher activity once it
 * is installed.
 */
package pl.Bo5.communication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.activity.Main;
import pl.Bo5.activity.Result;
import pl.Bo5.activity.Score;
import pl.Bo5.model.Session;

/**
 * Presenter screens: watching another device's live score (PresenterOption, Result), pushing the
 * score to screens on port 6000, and the cast companion app.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterTest {

	/**
	 * Stops what TestSupport started after each test, so ports such as 6080 are free for the next
	 * one.
	 */
	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	/**
	 * Scores one point for the side whose button group id is given, by clicking the child tagged
	 * St.
	 */
	private void point(Score s, int buttons) {
		((ViewGroup) s.findViewById(buttons)).findViewWithTag("St").performClick();
	}

	/** Main's menu "presenter": the PresenterOption dialog. */
	private Dialog presenterOption(Main main) {
		shadowOf(main).clickMenuItem(R.id.action_presenter);
		// Lets the menu click's posted work run, so the dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private String text(Result r, int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	/** The server's name and points, in the row marked in the serve colour, and the receiver's. */
	private void assertServer(Result r, String server, String serverPoints, String receiver, String receiverPoints) {
		// The server's row is found by name: row 0 if playerName0 shows the server, else row 1.
		int row = text(r, R.id.playerName0).equals(server) ? 0 : 1;
		// Each row pairs a name view with a points view at the same index: mresult0 for row 0 and
		// pMR1 for row 1.
		int[] names = { R.id.playerName0, R.id.playerName1 }, points = { R.id.mresult0, R.id.pMR1 };
		assertEquals(server + " " + serverPoints + " " + receiver + " " + receiverPoints, text(r, names[row]) + " " + text(r, points[row])
				+ " " + text(r, names[1 - row]) + " " + text(r, points[1 - row]));
		// Only the server's points are drawn in the serve colour; the receiver's stay white.
		assertEquals(Color.rgb(255, 215, 0), ((TextView) r.findViewById(points[row])).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) r.findViewById(points[1 - row])).getCurrentTextColor());
	}

	@Test
	public void watchesTheLiveScoreOfAnotherDevice() throws Exception {
		TestSupport.holdLiveScorePort();
		new Session(RuntimeEnvironment.getApplication()).createLoginSession("referee", "token", "{}");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog option = presenterOption(main);
		// The dialog shows this device's own address, as returned by Utils.getIPAddress(true), for
		// other devices to connect to.
		assertEquals(Utils.getIPAddress(true), ((TextView) option.findViewById(R.id.presenter_option_ip)).getText().toString());

		// the other device: a referee scoring a match, serving from the left
		Score s = TestSupport.demoScore(1, 0);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SL).performClick();

		((TextView) option.findViewById(R.id.presenter_option3_ip)).setText("127.0.0.1");
		option.findViewById(R.id.action_presenter3).performClick();
		// Clicking connect starts Result asynchronously, so the test waits until an activity start
		// is queued before building it from that intent.
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Result r = Robolectric.buildActivity(Result.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Result fills its names only after its first fetch arrives.
		TestSupport.idleUntil(() -> text(r, R.id.playerName0).length() > 0);
		assertServer(r, s.match.getPlayer(0).getSurname(), "0", s.match.getPlayer(1).getSurname(), "0");

		// Result polls: the server's point shows by itself
		point(s, R.id.p1Buttons);
		TestSupport.idleUntil(() -> {
			// Each round advances the main looper's clock by 100 ms, so tasks Result posts with a
			// delay can run and fetch the new score.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Either points view may hold the 1, since the server's row is decided by name.
			return (text(r, R.id.mresult0) + text(r, R.id.pMR1)).contains("1");
		});
		assertServer(r, s.match.getPlayer(0).getSurname(), "1", s.match.getPlayer(1).getSurname(), "0");

		// the address is remembered; an unreachable one is an error
		option = presenterOption(main);
		// The last address entered is filled in when the dialog opens again.
		assertEquals("127.0.0.1", ((TextView) option.findViewById(R.id.presenter_option3_ip)).getText().toString());
		((TextView) option.findViewById(R.id.presenter_option3_ip)).setText("nohost.invalid");
		option.findViewById(R.id.action_presenter3).performClick();
		// Names under .invalid never resolve, so the connection fails and an error alert is shown.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void presenterScreensGetEveryEvent() throws Exception {
		// A comma-separated list of screen addresses; every event is expected to reach each one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("presenterIPs", "127.0.0.1,127.0.0.2").commit();
		ServerSocket screens = new ServerSocket(6000);
		screens.setSoTimeout(10000);
		try {
			Score s = TestSupport.demoScore(1, 0);
			s.findViewById(R.id.startMatchOrSet).performClick();
			// two events, startSet and the match, to each of the two addresses
			Set<String> got = new HashSet<String>();
			// Repeats until all four address and action pairs are seen; repeated events just add
			// nothing to the set.
			while (!got.containsAll(Arrays.asList("127.0.0.1 startSet", "127.0.0.1 match", "127.0.0.2 startSet", "127.0.0.2 match"))) {
				Socket c = screens.accept();
				// Each connection carries a single JSON line, read before the socket is closed.
				JSONObject line = new JSONObject(new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
				// The local address of the accepted socket tells which configured screen address
				// the app dialled.
				String address = c.getLocalAddress().getHostAddress();
				c.close();
				if (line.getString("action").equals("match")) {
					assertEquals(s.match.getPlayer(0).getSurname(), line.getJSONArray("players").getJSONObject(0).getString("surname"));
					// For the match event, status is a nested object that holds the status field.
					assertEquals(pl.Bo5.model.base.Match.STATUS_DURING, line.getJSONObject("status").getInt("status"));
				}
				got.add(address + " " + line.getString("action"));
			}
		} finally {
			// Closing in finally frees port 6000 even when an assertion fails.
			screens.close();
		}
	}

	@Test
	public void castAppOrItsStorePage() throws Exception {
		new Session(RuntimeEnvironment.getApplication()).createLoginSession("referee", "token", "{}");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog option = presenterOption(main);
		// With no cast package installed, the click asks whether to install it.
		option.findViewById(R.id.action_presenter1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.want_install_bo5_cast), shadowOf(ask).getMessage().toString());
		// Accepting opens the store entry for the cast package by its market URI.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=in.bo5.cast", shadowOf(main).getNextStartedActivity().getDataString());

		PackageInfo cast = new PackageInfo();
		cast.packageName = "in.bo5.cast";
		// The package is registered together with an activity and a MAIN/LAUNCHER intent filter,
		// so the package manager can resolve a launch intent for it.
		shadowOf(main.getPackageManager()).installPackage(cast);
		ComponentName start = new ComponentName("in.bo5.cast", "in.bo5.cast.Start");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(start);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(start, launcher);
		// The second click finds the installed package and starts its launcher activity instead of
		// asking.
		option.findViewById(R.id.action_presenter1).performClick();
		assertEquals(start, shadowOf(main).getNextStartedActivity().getComponent());
	}
}
