/*
 * Base activity that adds a language menu whose icon shows the current language, and restarts the
 * activity when the language changes. setFlag records the language when the menu is built.
 * onResume compares the recorded language with the current one, and onOptionsItemSelected restarts
 * whenever B5Application.changeLanguage reports a change.
 */
package pl.Bo5.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import pl.Bo5.B5Application;
import pl.Bo5.R;

public class _Base extends Activity {
	
	private String currentLanguage="";
	/**
	 * Keeps only the first menu passed in; subclasses may read it.
	 */
	protected Menu optionsMenu;
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		if (optionsMenu==null) optionsMenu=menu;
		getMenuInflater().inflate(R.menu.change_language, menu);
		
		setFlag();
		
		return true;
	}; 	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Also stores the chosen code in B5Application.lang, so a later onResume comparison is made
	 * against the freshly read language.
	 */
	private void setFlag() {
		currentLanguage=B5Application.getLanguage();
		
		
		// Checks run in this order with contains, so the first match wins. An unrecognised
		// language gives "pl" and keeps the menu's own icon, the Polish flag.
		if (B5Application.getLanguage().contains("en")) {
			B5Application.lang="en";
			optionsMenu.findItem(R.id.action_change_language).setIcon(R.drawable.flag_gb);
		} else if (B5Application.getLanguage().contains("es")) {
			B5Application.lang="es";
			optionsMenu.findItem(R.id.action_change_language).setIcon(R.drawable.flag_es);
		} else if (B5Application.getLanguage().contains("ru")) {
			B5Application.lang="ru";
			optionsMenu.findItem(R.id.action_change_language).setIcon(R.drawable.flag_ru);
		} else if (B5Application.getLanguage().contains("de")) {
			B5Application.lang="de";
			optionsMenu.findItem(R.id.action_change_language).setIcon(R.drawable.flag_de);
		} else if (B5Application.getLanguage().contains("ua")) {
			B5Application.lang="ua";
			optionsMenu.findItem(R.id.action_change_language).setIcon(R.drawable.flag_ua);
		}  else {
			B5Application.lang="pl";
		}
	}
	
	
	/**
	 * Reuses the same intent, so extras such as ids survive the restart.
	 */
	protected void restartActivity() {
		
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
		
	}

  	@Override
  	protected void onResume(){
  		// This only acts once the menu exists, and it restarts when the recorded language no
  		// longer contains the current one.
  		if (optionsMenu!=null && !currentLanguage.contains(B5Application.getLanguage())) {
  			setFlag();
  			restartActivity();
  		}
  		
  		super.onResume();
  	}
  	
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {

  		if (B5Application.changeLanguage(item)) {
  			restartActivity();
  		}
  		
  		return super.onOptionsItemSelected(item);

  	}

	
}
