/*
 * Shows tournament brackets in a WebView, with one action-bar tab per tournament category from the
 * local database; the tournament comes from the "tournament_id" intent extra. Choosing a tab
 * stores that category's external id and loads the server's bracket page for it in the current
 * language. A progress dialog opens on each load and closes when any page finishes. A load error,
 * or no reply to the ping check, clears the page and shows a no-connection toast. The refresh
 * action reloads the current category.
 */
package pl.Bo5.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Database;
import pl.Bo5.model.base.Tournament;
import pl.Bo5.model.base.TournamentCategory;

public class BracketView extends Activity implements
		ActionBar.TabListener {
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	private Database db;
	private Tournament tournament;
	/**
	 * External id of the shown category; 0 until the tab loop or a tab selection sets it.
	 */
	private int currentTournamentCategory = 0;
	WebView webView1;
	ProgressDialog progressDialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the WebView client so that the client's callbacks can dismiss it.
		progressDialog = new ProgressDialog(BracketView.this);
		progressDialog.setMessage(getResources().getString(R.string.downloading_data));
		
		setContentView(R.layout.activity_bracket_view);

		db = ((B5Application) this.getApplication()).db;
		// Falls back to id 0 when the extra is missing.
		tournament = db.getTournament(getIntent().getIntExtra("tournament_id",
				0));

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		// Keeps the screen on and shows this activity above the lock screen.
		getWindow().addFlags(
	            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		webView1 = (WebView) findViewById(R.id.webView1);	
		webView1.setWebViewClient(new WebViewClient() {
			// Also fires for the empty page that `showError` loads, which is what closes the
			// dialog on the offline path.
			public void onPageFinished(WebView view, String url) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Stops the failing load, then blanks the view and shows the toast.
				view.stopLoading();
				showError();
			}

		});

		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.getSettings().setBuiltInZoomControls(true);
		webView1.getSettings().setSupportZoom(true);
		// Set up the action bar.
		final ActionBar actionbar = getActionBar();
		actionbar.setTitle(tournament.getName() + " " + getResources().getString(R.string.bw_title_bracket));
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		List<TournamentCategory> tournamentCategories = db
				.getTournamentCategories(tournament.get_id());
		// Adding the first tab in tab mode selects it, which triggers `onTabSelected` and the
		// first bracket load.
		for (TournamentCategory tc : tournamentCategories) {
			
			if (currentTournamentCategory == 0)
				currentTournamentCategory = tc.getExternal_id();
			ActionBar.Tab tab = actionbar.newTab();
			tab.setText(tc.getName());
			tab.setTag(tc);
			tab.setTabListener(this);

			actionbar.addTab(tab);
		}
	}
	
	private void showError() {
		// Loading empty HTML removes the previously shown bracket.
		webView1.loadData("","text/html", "utf-8");
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.sync_error_no_connection), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring the index re-selects the saved tab, which also reloads its bracket.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
		// The tag is the TournamentCategory attached in `onCreate`.
		currentTournamentCategory = ((TournamentCategory) tab.getTag()).getExternal_id();
		loadBracket();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * A dummy fragment representing a section of the app, but that simply
	 * displays dummy text.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "placeholder_text";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Shows the `ARG_SECTION_NUMBER` argument as centred text; it needs arguments to have
			// been set.
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return textView;
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadBracket() {
		progressDialog.show();
		
		if(B5Application.isOnline()) {
			webView1.loadUrl(B5Application.getServerUrl() + "tv/d" + currentTournamentCategory + "?lang=" + B5Application.getLanguage());
		} else {
			showError();
		}
	}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.bracket_view, menu);
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch(item.getItemId()) {
				// Home acts as Back. Every item, including the handled ones, is still passed to
				// `super` below.
				case android.R.id.home:
					super.onBackPressed();
					break;
				case R.id.action_exit:
					finish();

					break;
				case R.id.action_refresh:
					loadBracket();
					break;
				default:
					break;
			}
	
			return super.onOptionsItemSelected(item);
		}
}
