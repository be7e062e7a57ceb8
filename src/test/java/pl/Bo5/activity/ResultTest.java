/*
 * Robolectric tests for the Result activity. Each test builds it from an Intent of extras, made by
 * extras() or taken from Score's preview menu item. The test then reads the two player rows and
 * the serve marking through rows() and server(). Tests also check that it closes on a tap, on a
 * key or on a tilt of the accelerometer. Another test points it at a host that cannot be reached
 * and steps the main looper poll by poll until the error icon appears.
 */
package pl.Bo5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.model.base.Match;

/**
 * The full-screen result for the players: from Score's extras, or polled from another device.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	/**
	 * The serve colour that server() compares against. Color.rgb gives full alpha, so a colour
	 * matches only when it is this exact opaque gold.
	 */
	private static final int GOLD = Color.rgb(255, 215, 0);

	@After
	public void tearDown() throws Exception {
		// JUnit runs @After methods after every test, whether the test passed or failed.
		TestSupport.stop();
	}

	/**
	 * Names and points stay fixed (Ann 4, Bob 2), so only the serve, the status and the set counts
	 * vary between calls. For example, extras(1, 1, 1, STATUS_DURING, 0, 0) sets servePlayer 1,
	 * serveSide 1 and lostServe 1.
	 */
	private Intent extras(int servePlayer, int serveSide, int lostServe, int status, int sets0, int sets1) {
		return new Intent(RuntimeEnvironment.getApplication(), Result.class).putExtra("player0", "Ann").putExtra("result0", 4)
				.putExtra("sets0", sets0).putExtra("player1", "Bob").putExtra("result1", 2).putExtra("sets1", sets1)
				.putExtra("servePlayer", servePlayer).putExtra("serveSide", serveSide).putExtra("lostServe", lostServe)
				.putExtra("status", status);
	}

	private String text(Result r, int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	/**
	 * The same lookup on the Score screen, used to read the names the preview should copy.
	 */
	private String text(Score s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** Top row and bottom row: name, set icons shown (V), kept in place (I) or gone (G), points. */
	private String rows(Result r) {
		// Each row appends a space, the name, a space, three icon letters, a space and the points.
		// The rows together read " Ann VGG 4 Bob VVV 2", and the final trim drops only the leading
		// space.
		String shown = "";
		// Row 0 is the top row and row 1 the bottom row. The last id in each row is that row's
		// points view.
		int[][] ids = { { R.id.playerName0, R.id.p0s1, R.id.p0s2, R.id.p0s3, R.id.mresult0 },
				{ R.id.playerName1, R.id.p1s1, R.id.p1s2, R.id.p1s3, R.id.pMR1 } };
		for (int[] row : ids) {
			shown += " " + text(r, row[0]) + " ";
			for (int i = 1; i < 4; i++) {
				int v = r.findViewById(row[i]).getVisibility();
				// A View's visibility is VISIBLE, INVISIBLE or GONE, so the last branch stands for
				// GONE.
				shown += (v == View.VISIBLE ? "V" : v == View.INVISIBLE ? "I" : "G");
			}
			shown += " " + text(r, row[4]);
		}
		return shown.trim();
	}

	/** The name marked as serving: "+" in the serve colour, "*" also on the serve colour. */
	private String server(Result r) {
		// The top name is checked first and the method returns on the first hit. Within one name
		// the background test comes before the text colour, so "*" wins over "+".
		for (int id : new int[] { R.id.playerName0, R.id.playerName1 }) {
			TextView name = (TextView) r.findViewById(id);
			// The instanceof test keeps a null or non-colour background from being cast.
			if (name.getBackground() instanceof ColorDrawable && ((ColorDrawable) name.getBackground()).getColor() == GOLD) {
				return "*" + name.getText();
			}
			if (name.getCurrentTextColor() == GOLD) {
				return "+" + name.getText();
			}
		}
		// The empty string means neither name carries the serve colour.
		return "";
	}

	@Test
	public void previewOfScoreClosesOnTapOrAnyKey() {
		// Starts a demo match, picks a server, scores one point for the first player and opens the
		// preview. The one started Intent is then used for both closing checks.
		Score s = TestSupport.demoScore(1, 0);
		s.findViewById(R.id.startMatchOrSet).performClick();
		s.findViewById(R.id.p2SR).performClick();
		((ViewGroup) s.findViewById(R.id.p1Buttons)).findViewWithTag("St").performClick();
		// The preview item starts Result rather than drawing it, so the Intent is taken from the
		// shadow and built into a real activity.
		shadowOf(s).clickMenuItem(R.id.action_preview);
		Intent preview = shadowOf(s).getNextStartedActivity();

		Result r = Robolectric.buildActivity(Result.class, preview).setup().get();
		// The names are read from Score because the demo's player names are not set in this test.
		String p1 = text(s, R.id.player1name), p2 = text(s, R.id.player2name);
		// player 1 won the rally, so serves now, from the side player 2 served from
		assertEquals(p2 + " IGG 0 " + p1 + " IGG 1", rows(r));
		// "+" means the name's text colour, not its background, shows the serve.
		assertEquals("+" + p1, server(r));
		r.findViewById(R.id.matchResultMain).performClick();
		assertTrue(r.isFinishing());

		// A new activity is built from the same Intent because the first one is already finishing.
		r = Robolectric.buildActivity(Result.class, preview).setup().get();
		// Volume up stands for "any key" here; it is the only key tried.
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(r.isFinishing());
	}

	@Test
	public void serverRowAndSetIcons() {
		// serving from the left puts the server in the top row; a kept serve marks the name's background
		assertEquals("*Ann", server(Robolectric.buildActivity(Result.class, extras(0, 0, 0, Match.STATUS_DURING, 0, 0)).setup().get()));
		// Taken together, the four cases show the row order: the server is in the top row when
		// serveSide is 0, and the other player is on top when it is 1. lostServe 1 marks the text
		// colour ("+"), while lostServe 0 at the start marked the background ("*").
		Result r = Robolectric.buildActivity(Result.class, extras(0, 1, 1, Match.STATUS_DURING, 0, 0)).setup().get();
		assertEquals("Bob IGG 2 Ann IGG 4", rows(r));
		assertEquals("+Ann", server(r));
		r = Robolectric.buildActivity(Result.class, extras(1, 0, 1, Match.STATUS_DURING, 0, 0)).setup().get();
		assertEquals("Bob IGG 2 Ann IGG 4", rows(r));
		assertEquals("+Bob", server(r));
		r = Robolectric.buildActivity(Result.class, extras(1, 1, 1, Match.STATUS_DURING, 0, 0)).setup().get();
		assertEquals("Ann IGG 4 Bob IGG 2", rows(r));
		assertEquals("+Bob", server(r));
		// between sets nobody serves
		assertEquals("", server(Robolectric.buildActivity(Result.class, extras(0, 0, 0, Match.STATUS_BETWEEN_SETS, 0, 0)).setup().get()));

		assertEquals("Ann VGG 4 Bob VVV 2", rows(Robolectric.buildActivity(Result.class, extras(0, 0, 1, Match.STATUS_DURING, 1, 3)).setup().get()));
		assertEquals("Ann VVG 4 Bob VGG 2", rows(Robolectric.buildActivity(Result.class, extras(0, 0, 1, Match.STATUS_DURING, 2, 1)).setup().get()));
		assertEquals("Ann VVV 4 Bob VVG 2", rows(Robolectric.buildActivity(Result.class, extras(0, 0, 1, Match.STATUS_DURING, 3, 2)).setup().get()));
	}

	@Test
	public void rotatedClosesOnTiltOnly() {
		// An accelerometer is added to the shadow SensorManager before the activity is built, so a
		// sensor of that type exists when the activity starts.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The rotate extra of 90 is set. The tap that follows must not finish the activity, as the
		// first assertion after the sensor event shows.
		Result r = Robolectric.buildActivity(Result.class, extras(0, 0, 1, Match.STATUS_DURING, 0, 0).putExtra("rotate", 90)).setup().get();
		r.findViewById(R.id.matchResultMain).performClick();
		// upright, then turned on its side
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).build());
		assertFalse(r.isFinishing());
		// Gravity along x, the device's short axis, means the device lies on its side. This event
		// finishes the activity, while the upright one did not.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
		assertTrue(r.isFinishing());
		// closed by a key instead, it lets the sensor go
		ActivityController<Result> keyed = Robolectric.buildActivity(Result.class, extras(0, 0, 1, Match.STATUS_DURING, 0, 0).putExtra("rotate", 90)).setup();
		keyed.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Driving the lifecycle through to destroy and then finding the shadow's listener list
		// empty shows the accelerometer listener was unregistered.
		keyed.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void errorIconAfterThreeFailedPollsInARow() throws Exception {
		// Hosts under the reserved .invalid domain never resolve, so every poll fails.
		Result r = Robolectric.buildActivity(Result.class, new Intent(RuntimeEnvironment.getApplication(), Result.class).putExtra("getFromUrl", "nohost.invalid")).setup().get();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		View error = r.findViewById(R.id.imageError);
		for (int poll = 1; poll <= 3; poll++) {
			// a failed poll schedules the next one 500 ms on
			TestSupport.idleUntil(() -> looper.getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
			// The error icon stays GONE after the first and second failures and becomes VISIBLE on
			// the third.
			assertEquals("poll " + poll, poll < 3 ? View.GONE : View.VISIBLE, error.getVisibility());
			// Advancing the clock by 500 ms runs the next scheduled poll.
			looper.idleFor(Duration.ofMillis(500));
		}
		// With no result ever fetched, the main result layout stays hidden.
		assertEquals(View.GONE, r.findViewById(R.id.matchResultMain).getVisibility());
	}
}
