package pl.Bo5.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.model.Session;

/**
 * Shows the pulsing logo, then opens Main for a logged-in session or Login otherwise.
 */
public class SplashScreen extends Activity {
	private static final int CZAS = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Zmień język tylko gdy wybrany jest inny niż polski
		if (!getSharedPreferences("Bo5AppPref", MODE_PRIVATE).getString("appLang", "pl").contains("pl")) {
			B5Application.changeLanguage(getSharedPreferences("Bo5AppPref", MODE_PRIVATE).getString("appLang", "pl")); 
        } 
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_splashscreen);
		ImageView logo = (ImageView)findViewById(R.id.logo);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		logo.startAnimation(animation);
		
		// Uruchom Activity na nowym wątku po 3 sekundach
		ActivityStarter starter = new ActivityStarter();
		starter.start();
	}
	
	/**
	 * The wait runs on a separate thread so the UI thread stays free to animate the logo during
	 * CZAS ms.
	 */
	private class ActivityStarter extends Thread {
		 
	    @Override
	    public void run() {
	      try {
	        Thread.sleep(CZAS);         
	      } catch (Exception e) {
	        // An interruption only logs, then continues to the next screen at once.
	        Log.e("SplashScreen", e.getMessage());
	      }
	 
	      // Uruchom główne activity dla zalogowanego użytkownika,
	      // w przeciwnym razie ekran logowania.
	      
	      // Back during the wait has closed the app.
	      if (isFinishing()) return;
	      Session session = new Session(SplashScreen.this);
	      
	      Intent intent;
	      
	      if(session.isLoggedIn()){
	    	  intent = new Intent(SplashScreen.this, Main.class);	
	      }else{
	    	  intent = new Intent(SplashScreen.this, Login.class);	
	      }
		  
		  // This screen finishes right after starting the next one, so Back does not return to the
		  // splash.
		  startActivity(intent);
		  // Zamknij Activity
	      finish();
	    }
	 
	  }
}
