package pl.Bo5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pl.Bo5.activity.Login;
import pl.Bo5.activity.Main;
import pl.Bo5.activity.Preference;
import pl.Bo5.activity.SplashScreen;
import pl.Bo5.model.Session;

/**
 * The start: the launcher routes to Login or Main. The first test is also the README's start
 * command: it saves the screen the launcher opens as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	private Intent launch() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		TestSupport.idleUntil(() -> splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launchLoggedOutOpensLogin() throws Exception {
		Intent next = launch();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(Login.class, next).setup().get();
		View screen = login.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void launchLoggedInOpensMain() throws Exception {
		new Session(RuntimeEnvironment.getApplication()).createLoginSession("referee", "token", "{}");
		assertEquals(Main.class.getName(), launch().getComponent().getClassName());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsScreenListsTheKeysTheAppReads() {
		Preference settings = Robolectric.buildActivity(Preference.class).setup().get();
		for (String key : new String[] {"sentReport", "onlyTodayMatches", "logAllSendData", "leagueScore", "courtFullName",
				"scoreSyncEveryPoint", "presenterIPs", "viewScale", "localServer", "pingHost"}) {
			assertTrue(key, settings.findPreference(key) != null);
		}
	}
}
