/*
 * Sets up shared app state when the process starts: crash reporting (only when the "sentReport"
 * preference is on), the database, the session, the server base URL chosen by the session, live
 * score, and the stored language code. Static helpers then serve the rest of the app: preference
 * readers, server and API URLs, folders on external storage for player and ad pictures, locale
 * switching, logging, a store-install check and a ping-based online check. Every static helper
 * that touches preferences or resources needs `context`, so it only works after `onCreate` has set
 * it.
 */
package pl.Bo5;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import pl.Bo5.communication.LiveScore;
import pl.Bo5.data.Database;
import pl.Bo5.data.DatabaseHelper;
import pl.Bo5.model.Session;

/**
 * Crash reports are posted over HTTP with a toast shown to the user, but only once `onCreate` has
 * called `ACRA.init`.
 */
@ReportsCrashes(formUri = "http://sportapp.example/android/log.php?app=club",
	forceCloseDialogAfterToast = false,
	formKey = "",
	httpMethod = HttpSender.Method.POST,
	mode = ReportingInteractionMode.TOAST,
	resToastText = R.string.error_toast)
public class B5Application extends Application {
	
	public Database db;
	public Session session;
	/**
	 * Set first in `onCreate`; the preference getters, `setServer(4)`, `changeLanguage` and
	 * `isOnline` all read it.
	 */
	public static Context context;
	/**
	 * Default shared preferences, fetched on first use by any getter and then cached.
	 */
	private static SharedPreferences appPreferences;
	/**
	 * Base server address ending in a slash, which `getApiUrl` and callers append paths to; it
	 * stays null until `setServer` runs.
	 */
	private static String URL;
	public static String version = "K626.8";
	public static String appLastVersion = "";
	/**
	 * Two-letter code saved under "appLang" in the private "Bo5AppPref" file; `getAd` uses it to
	 * pick a language-specific ad image.
	 */
	public static String lang = "en";
	public static int socket = 0;
	public static String serverTimeWarning = null;
	public LiveScore liveScore;

	@Override
	public void onCreate() {
		context = getApplicationContext();
		
		// This works before `super.onCreate` because `context` was assigned on the line above.
		if(getPreference("sentReport")) {
		    ACRA.init(this);

		    ACRA.getErrorReporter().putCustomData("B5_APP_VER", version);
		    ACRA.getErrorReporter().putCustomData("B5_DB_VER", String.valueOf(DatabaseHelper.DATABASE_VERSION));
		}
	    super.onCreate();
		db = new Database(this);
		session = new Session(this);
		// Must run before the report data below, which records `URL`.
		setServer(session.getServer());
		
		if(getPreference("sentReport")) {
		    ACRA.getErrorReporter().putCustomData("B5_SERVER", URL);
		    ACRA.getErrorReporter().putCustomData("B5_LOGIN", session.getLogin());
		}

		liveScore = new LiveScore(this);
		
		// Only the code is restored here; the Locale itself changes only when `changeLanguage`
		// runs.
		B5Application.lang = context
				.getSharedPreferences("Bo5AppPref", Context.MODE_PRIVATE)
				.getString("appLang", "en");
	}
	
	/**
	 * Returns the base URL followed by "android/api8.php", so it is only meaningful after
	 * `setServer`.
	 */
	public static String getApiUrl() {
		return getServerUrl() + "android/api8.php";
	}

	public static String getServerUrl() {
		return URL;
	}
	
	/**
	 * Maps the session's server code: 1 beta, 2 demo, 3 backup, 4 a user-set address, anything
	 * else production. For 1 and the default, API level 28 and above get an HTTPS address and
	 * older devices get HTTP.
	 */
	public static void setServer(int beta) {
		switch(beta) {
			case 1: //beta
				if (Build.VERSION.SDK_INT >= 28) {
					URL = "https://beta.sportapp.example/";
				} else {
					URL = "http://beta.sportapp.example/";
				}
				break;
			case 2: //demo
				URL = "http://demo.sportapp.example/";
				break;
			case 3: //backup
				URL = "http://backup.sportapp.example/";
				break;
			case 4: //local, the address comes from the settings
				// The address comes from the "localServer" preference, with a built-in fallback
				// when that preference is unset.
				URL = PreferenceManager.getDefaultSharedPreferences(context).getString("localServer", "http://192.168.1.100:85/");
				break;
			default:
				if (Build.VERSION.SDK_INT >= 28) {
					URL = "https://ssl.sportapp.example/";
				} else {
					URL = "http://tv.sportapp.example/";
				}
		}
	}
	
	/**
	 * Returns false when the key is absent; a non-boolean value stored under the key throws
	 * `ClassCastException`.
	 */
	public static boolean getPreference(String name) {
	    if(appPreferences == null)
	    	appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return appPreferences.getBoolean(name, false);
	  }
	
	/**
	 * `_default` is unboxed, so passing null throws `NullPointerException`.
	 */
	public static boolean getPreference(String name, Boolean _default) {
	    if(appPreferences == null)
	    	appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return appPreferences.getBoolean(name, _default);
	  }
	
	public static String getStringPreference(String name) {
	    if(appPreferences == null)
	    	appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return appPreferences.getString(name, "");
	  }
	
	public static int getIntPreference(String name) {
	    if(appPreferences == null)
	    	appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return appPreferences.getInt(name, 0);
	  }
	
	public static int getIntPreference(String name, int def) {
	    if(appPreferences == null)
	    	appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return appPreferences.getInt(name, def);
	  }
	
	/**
	 * The float is stored as a string; a missing key gives "1", i.e. 1.0f, and a non-numeric
	 * string throws `NumberFormatException`.
	 */
	public static float getFloatPreference(String name) {
	    if(appPreferences == null)
	    	appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return Float.parseFloat(appPreferences.getString(name, "1"));
	  }
	
	public static String getPlayerPictureDir() {
		// The folder is created on every call; the result of `mkdirs` is not checked, so the path
		// is returned either way.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BestOfFive/players/";	
		new File(path).mkdirs();
		return path;
	}
	
	public static String getAdPictureDir() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BestOfFive/ads/";	
		new File(path).mkdirs();
		return path;
	}
	
	/**
	 * For example, lang "pl" and space "top" try "pl.ad_top.png" in the ad folder, then
	 * "all.ad_top.png"; the method returns null if neither file exists.
	 */
	public static String getAd(String space) {
		String path = getAdPictureDir() + lang + ".ad_" + space + ".png";
		if(!new File(path).exists()) {
			path = getAdPictureDir() + "all" + ".ad_" + space + ".png";
			if(!new File(path).exists()) {
				return null;
			}
		}
		return path;
	}
	
	/**
	 * Unknown item ids leave the locale untouched and return false.
	 */
	public static Boolean changeLanguage(MenuItem item) {
		Boolean ret = false;
		switch(item.getItemId()) {
			case R.id.set_en:
				ret = changeLanguage("en");
				break;
			case R.id.set_pl:
				ret = changeLanguage("pl");
				break;
			case R.id.set_es:
				ret = changeLanguage("es");
				break;
			case R.id.set_de:
				ret = changeLanguage("de");
				break;
			case R.id.set_ru:
				ret = changeLanguage("ru");
				break;
			case R.id.set_ua:
				ret = changeLanguage("ua");
				break;
		}
		return ret;
	}
	@SuppressWarnings("deprecation")
	public static Boolean changeLanguage(String lang) {
		Locale locale = new Locale("en", "US");

		if(lang.contains("pl")) {
			locale = new Locale("pl", "PL");
		} else if(lang.contains("es")) {
			locale = new Locale("es");
		} else if(lang.contains("de")) {
			locale = new Locale("de");
		} else if(lang.contains("ru")) {
			locale = new Locale("ru", "RU");
		} else if(lang.contains("ua")) {
			locale = new Locale("ua");
		} 

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale; 
		context.getApplicationContext().getResources().updateConfiguration(config,
				null);
		context.getSharedPreferences("Bo5AppPref", Context.MODE_PRIVATE)
			.edit().putString("appLang", lang).commit();
		B5Application.lang = lang;
		return true;
	}

	public static String getLanguage() {
		// Reads the default Locale that `changeLanguage` sets; after `changeLanguage("pl")` it
		// returns "pl".
		return Locale.getDefault().getLanguage();
	}

	public static void l(String text) {
		Log.i("bo5.debug", text);
	}
	
	public static void l(int v) {
		l("" + v);
	}
	
    public static boolean isStoreVersion (Context context) {
        // Any throwable, such as an unknown package name, ends in the false below.
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A manually installed application reports no installer package.
            return !TextUtils.isEmpty(installer);
        }
        catch (final Throwable ignored) { }
        return false;
    }
    
    public static boolean isOnline() {
        // Runs one ping to the host in the "pingHost" preference and blocks the calling thread
        // until ping exits. Exit code 0 means a reply came back; I/O or interrupt failures return
        // false.
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + PreferenceManager.getDefaultSharedPreferences(context).getString("pingHost", "8.8.8.8"));
            int     exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }

        return false;
    }
}
