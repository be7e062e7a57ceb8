package pl.Bo5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.TestSupport;
import pl.Bo5.model.Rule;
import pl.Bo5.model.base.Tournament;

/**
 * The flag menu of every _Base screen, the stored language, and what the language decides.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.stop();
	}

	@SuppressWarnings("unchecked")
	private static _Base open(Intent intent) throws Exception {
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (_Base) Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static int flag(_Base screen) {
		return shadowOf(screen.optionsMenu.findItem(R.id.action_change_language).getIcon()).getCreatedFromResId();
	}

	@Test
	public void flagMenuSwitchesTheLanguageAndRestartsTheScreen() throws Exception {
		B5Application app = TestSupport.download();
		Tournament tournament = app.db.getTournaments().get(0);
		Intent[] screens = {new Intent(app, Login.class), new Intent(app, Main.class),
				new Intent(app, TournamentCourts.class).putExtra("Tournament", tournament),
				new Intent(app, TournamentMatches.class).putExtra("tournament_id", tournament.get_id())
						.putExtra("court_id", app.db.getTournamentCourts(tournament.get_id()).get(0).get_id())};
		int[] items = {R.id.set_pl, R.id.set_de, R.id.set_es, R.id.set_ua};
		String[] languages = {"pl", "de", "es", "ua"};
		int[] flags = {R.drawable.flag_pl, R.drawable.flag_de, R.drawable.flag_es, R.drawable.flag_ua};
		for (int i = 0; i < screens.length; i++) {
			_Base screen = open(screens[i]);
			shadowOf(screen).clickMenuItem(items[i]);
			assertEquals(languages[i], Locale.getDefault().getLanguage());
			assertEquals(languages[i], app.getSharedPreferences("Bo5AppPref", 0).getString("appLang", ""));
			assertTrue(screen.isFinishing());
			// the same screen again, with its extras
			_Base again = open(shadowOf(screen).getNextStartedActivity());
			assertEquals(screen.getActionBar().getTitle(), again.getActionBar().getTitle());
			assertEquals(flags[i], flag(again));
		}
	}

	@Test
	public void splashScreenAppliesTheStoredLanguage() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Bo5AppPref", 0).edit().putString("appLang", "ru").commit();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("ru", Locale.getDefault().getLanguage());
		TestSupport.idleUntil(() -> splash.isFinishing());
	}

	@Test
	public void languageIsChosenFromTheLocale() {
		// locale language, the app's language, the flag shown
		Object[][] cases = {{"en", "en", R.drawable.flag_gb}, {"es", "es", R.drawable.flag_es}, {"ru", "ru", R.drawable.flag_ru},
				{"de", "de", R.drawable.flag_de}, {"ua", "ua", R.drawable.flag_ua}, {"pl", "pl", R.drawable.flag_pl}, {"fr", "pl", R.drawable.flag_pl}};
		for (Object[] c : cases) {
			Locale.setDefault(new Locale((String) c[0]));
			B5Application.lang = "";
			Login login = Robolectric.buildActivity(Login.class).setup().get();
			assertEquals((String) c[0], c[1], B5Application.lang);
			assertEquals((String) c[0], c[2], flag(login));
		}
	}

	@Test
	public void ukrainianAdIsLookedUpUnderUaThenAll() throws Exception {
		Locale.setDefault(new Locale("ua"));
		Robolectric.buildActivity(Login.class).setup();
		File ua = new File(B5Application.getAdPictureDir(), "ua.ad_main.png");
		File all = new File(B5Application.getAdPictureDir(), "all.ad_main.png");
		assertNull(B5Application.getAd("main"));
		all.createNewFile();
		assertEquals(all.getPath(), B5Application.getAd("main"));
		ua.createNewFile();
		assertEquals(ua.getPath(), B5Application.getAd("main"));
	}

	@Test
	public void ruleTextFollowsTheLanguage() {
		pl.Bo5.model.base.Rule squash = new pl.Bo5.model.base.Rule(0, 1, 5, 11, 2, 0, 0, 0, "{}");
		pl.Bo5.model.base.Rule tennis = new pl.Bo5.model.base.Rule(0, 201, 3, 6, 2, 0, 1, 7, "{}");
		pl.Bo5.model.base.Rule oneSet = new pl.Bo5.model.base.Rule(0, 2, 1, 21, 1, 0, 0, 0, "{}");
		Locale.setDefault(Locale.ENGLISH);
		assertEquals("best of 5 sets, 11 points, 2 points ahead", Rule.getText(squash));
		assertEquals("best of 3 sets, 6 points, no-ad", Rule.getText(tennis, 4));
		assertEquals("best of 3 sets, 6 points, 2 points ahead", Rule.getText(tennis));
		assertEquals("1 set, 21 points, no points ahead", Rule.getText(oneSet));
		// Polish counts the sets to win and the games of tennis
		Locale.setDefault(new Locale("pl"));
		assertEquals("best of 3 sets, 11 points, 2 points ahead", Rule.getText(squash));
		assertEquals("best of 2 sets, do 6 gemów, no-ad", Rule.getText(tennis, 4));
	}
}
