/*
 * Runs the app under Robolectric and reads its live score server over loopback port 6080. It reads
 * /info, / and /points as JSON, and it also sends a raw HTTP request to check the cross-origin
 * header. Each test calls TestSupport.holdLiveScorePort as its first step. It then sets state
 * through preferences, broadcasts and activity clicks. tearDown stops whatever TestSupport
 * started.
 */
package pl.Bo5.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.activity.Main;
import pl.Bo5.activity.Score;
import pl.Bo5.model.base.Match;

/**
 * The live score this device serves on port 6080: the device's info, the screen it shows and the
 * match being scored.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveScoreTest {

	/**
	 * Runs after every test, passed or failed, so the next test does not inherit servers or state
	 * that TestSupport started.
	 */
	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	static JSONObject get(String path) throws Exception {
		// Only the first line of the reply is parsed, so each endpoint must answer with its whole
		// JSON object on one line; an HTTP error status makes openStream throw.
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://127.0.0.1:6080" + path).openStream()));
		JSONObject json = new JSONObject(in.readLine());
		in.close();
		return json;
	}

	@Test
	public void infoTellsTheDeviceAndTheScreenItShows() throws Exception {
		TestSupport.holdLiveScorePort();
		final B5Application app = TestSupport.download();
		// the court chosen last in TournamentCourts, and the battery as the system tells it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lastCourt", 11).commit();
		// Sticky, so receivers registered later still get it; level 40 of scale 50 is expected
		// below as battery 40 * 100 / 50 = 80.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Main must be running before /info is asked, since the root path below is expected to
		// name the screen it shows.
		Robolectric.buildActivity(Main.class).setup();

		JSONObject info = get("/info");
		assertEquals(B5Application.version, info.getString("v"));
		assertEquals("en", info.getString("lang"));
		assertEquals(80, info.getInt("battery"));
		assertEquals("referee", info.getString("login"));
		assertEquals("7", info.getString("club_id"));
		assertEquals(11, info.getInt("court_id"));
		assertEquals("Court 1", info.getString("court_name"));
		// No match is being scored in this test, so the key is left out entirely rather than sent
		// empty.
		assertFalse(info.has("match_id"));
		assertEquals("main", get("/").getString("action"));
		// a browser may show the reply to the club server's pages only
		assertEquals(TestSupport.url(), allowedOrigin(TestSupport.url().replaceAll("/$", "")) + "/");
		// Any other origin still gets the header, but with an empty value; allowedOrigin depends
		// on the header being present.
		assertEquals("", allowedOrigin("http://pages.example"));
	}

	/** The origin that the reply lets a browser read it from, asked from a page at origin. */
	static String allowedOrigin(String origin) throws Exception {
		Socket socket = new Socket("127.0.0.1", 6080);
		// An HTTP/1.0 request with no Host header; the blank line ends it, and an Origin header is
		// sent as a browser would.
		socket.getOutputStream().write(("GET /info HTTP/1.0\r\nOrigin: " + origin + "\r\n\r\n").getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Header lines are read until the Access-Control-Allow-Origin one; the body is never read,
		// and the socket is closed right after.
		String line;
		while (!(line = in.readLine()).startsWith("Access-Control-Allow-Origin: "));
		socket.close();
		return line.substring("Access-Control-Allow-Origin: ".length());
	}

	@Test
	public void theMatchBeingScored() throws Exception {
		TestSupport.holdLiveScorePort();
		Score s = TestSupport.demoScore(1, 0);
		// Starts the match and picks player 1 to serve from the left, then one point goes to
		// player 1 through the button tagged St.
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p1SL).performClick();
		((ViewGroup) s.findViewById(R.id.p1Buttons)).findViewWithTag("St").performClick();

		JSONObject points = get("/points");
		JSONObject p1 = points.getJSONArray("players").getJSONObject(0);
		// The screen shows the first player's name and surname joined by one space.
		assertEquals(((TextView) s.findViewById(R.id.player1name)).getText(), p1.getString("name") + " " + p1.getString("surname"));
		assertEquals(s.match.getTeamByIndex(0).getName(), p1.getString("team"));
		assertEquals(1, p1.getInt("result"));
		assertEquals(0, points.getJSONArray("players").getJSONObject(1).getInt("result"));
		assertEquals(1, points.getJSONObject("serve").getInt("player"));
		assertEquals(Match.STATUS_DURING, points.getInt("status"));
		// The first set's row is compared as JSON text, so the order and count of its entries must
		// match exactly.
		assertEquals("[-1,1,-1,-1,-1,-1]", points.getJSONArray("points").getJSONArray(0).toString());

		JSONObject root = get("/");
		// The root reply carries the same player objects as /points but leaves out the point rows;
		// /match goes further and drops the surname.
		assertEquals(p1.toString(), root.getJSONArray("players").getJSONObject(0).toString());
		assertFalse(root.has("points"));
		assertFalse(get("/match").getJSONArray("players").getJSONObject(0).has("surname"));
		// While the demo match is being scored, /info reports match_id -1.
		assertEquals(-1, get("/info").getInt("match_id"));
	}
}
