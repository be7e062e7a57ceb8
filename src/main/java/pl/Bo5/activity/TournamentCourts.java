/*
 * Lists the courts of one tournament, read from the local database, as a grid of buttons. Each
 * button opens TournamentMatches for its court. The tournament arrives as the serialized
 * "Tournament" extra, and its local id is used for the database query and the child intents. The
 * last court picked is saved under "lastCourt" and highlighted when the grid is built. The refresh
 * menu item runs two chained SyncUp tasks, with setRefreshActionButtonState showing progress,
 * success or error on the action bar.
 */
package pl.Bo5.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Database;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.SyncUp;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.Tournament;

public class TournamentCourts extends _Base {

	Tournament tournament;
	private Context context;
	private Menu optionsMenu;
	/**
	 * State codes that callers pass to setRefreshActionButtonState.
	 */
	public int SYNC_PROGRESS = 1;
	public int SYNC_OK = 0;
	public int SYNC_ERROR = 2;
	private Database db;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament);
  
        context = this;
        db = ((B5Application)getApplication()).db;
                
        // The extra must be present, because the title and the court query read from it straight
        // away.
        tournament = (Tournament) getIntent().getSerializableExtra("Tournament"); 
        ((B5Application)getApplication()).liveScore.setAction("tournament");
        
        // Przyciemnij systemowe paski
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
        final ActionBar actionbar = getActionBar(); 
        
        // Ustaw tekst naszego tytułu
        actionbar.setTitle(tournament.getName() + " " + getResources().getString(R.string.choose_court));        
        
        // Ustaw przycisk (aby wrócić Activity stąd)        
        actionbar.setDisplayHomeAsUpEnabled(true);
        
        // Przyciemnij systemowe paski
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        
        // Oczyść poprzednią zawartość przed zbudowaniem listy kortów
        ll.removeAllViews();
        
        List<Court> courts = db.getTournamentCourts(tournament.get_id());
        
        LinearLayout ll2 = null;
        // Buttons per row. This is raised to 4 above six courts and to 5 above nine, when they
        // also shrink from 200 dp to 150 dp. For example, 7 courts give rows of 4 and 3, and 12
        // courts give 5, 5 and 2.
        int inRow = 3; 
        int i = 0;
        
        // Sizes are given in dp and converted to pixels. On a density-2 screen a 200 dp button is
        // 400 px, while the margins of 5 are raw pixels.
        float d = getResources().getDisplayMetrics().density;
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * d), (int) (200 * d));
        lp.setMargins(5, 5, 5, 5);
        
        if (courts.size() > 0) {
			
        	if (courts.size() > 9) {
        		inRow = 5;
        		lp = new LinearLayout.LayoutParams((int) (150 * d), (int) (150 * d));
        		lp.setMargins(5, 5, 5, 5);
        	} else if (courts.size() > 6) {
        		inRow = 4;
			}

        	final List<Button> btns = new ArrayList<Button>();
        	
        	for (final Court c: courts) {
        		// A new row starts every inRow buttons, and the finished row is added to the
        		// container at that moment. The last, possibly partial, row is added after the
        		// loop.
        		if (i % inRow == 0) {
        			if (i > 0) ll.addView(ll2);
					ll2 = new LinearLayout(this);
					ll2.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				i++;
				
				Button b = new Button(this);

			
				if (B5Application.getPreference("courtFullName", false)) {
		            b.setText(c.getFullName());	
				} else {
		            b.setText(String.format(getResources().getString(R.string.court), c.getName()));
				}
				
				// Ostatnio wybrany kort jest wyróżniony
				if (B5Application.getIntPreference("lastCourt") == c.getExternal_id()) {
					b.setBackgroundResource(R.drawable.score_button_main_checked);
					b.setTextColor(Color.YELLOW);	
				} else {
					b.setBackgroundResource(R.drawable.score_button_main);					
					b.setTextColor(Color.WHITE);
				}	            
	            
	            // Dodaj przycisk do listy by go używać w dalszej obsłudze
	            btns.add(b);
	            
	            // Ustaw wielkość tekstu
	            b.setTextSize(25);
	            // The listener keeps the whole button list, so it can clear every highlight before
	            // marking the clicked button.
	            b.setOnClickListener(new View.OnClickListener() {
	            	
	                  @Override
	                  public void onClick(View v) {
	                	  
	                	  // Zapamiętaj wybrany kort
	                	  
	                	  // Gasząc wszystkie, zaznacz tylko ten sam
		                  for (int j = 0; j < btns.size(); j++) {
								btns.get(j).setBackgroundResource(R.drawable.score_button_main);					
								btns.get(j).setTextColor(Color.WHITE);
		                  }
	                	  
	                	  
						  
	            		  ((Button)v).setBackgroundResource(R.drawable.score_button_main_checked);
	            		  ((Button)v).setTextColor(Color.YELLOW);
							
							// commit writes synchronously, so the choice is stored before the next
							// screen opens.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.edit()
							.putInt("lastCourt", c.getExternal_id())
							.commit();	
	                	  
	                	  Intent intent = new Intent(TournamentCourts.this, TournamentMatches.class);
	                	  intent.putExtra("court_id", c.get_id());
	                	  intent.putExtra("tournament_id", tournament.get_id());
	                	  // The matches-without-court menu item reuses request code 11, with court
	                	  // id 0.
	                	  startActivityForResult(intent, 11);
	                  }
	                });

	            ll2.addView(b, lp);												
			}
        	
			if (i > 0) ll.addView(ll2);
		}    	    
    }

    /**
     * Metoda Sync synchronizuje dane turnieju.    
     */
	public void sync() {
		// Pokaż, że trwa odświeżanie danych
		setRefreshActionButtonState(SYNC_PROGRESS);

		// Najpierw ogólna synchronizacja, potem mecze turnieju
		new SyncUp(context, db, new OnSyncCompleted() {

			@Override
			public void OnSyncCompleted() {
				// The per-tournament match sync starts only after the general sync succeeds, keyed
				// by the tournament's external id.
				new SyncUp(context, SyncUp.MODE_DIFF_MATCHES, db, new OnSyncCompleted() {
					
					@Override
					public void OnSyncCompleted() {
            			// Gotowe - uruchom koniec operacji odswiezania
            			setRefreshActionButtonState(SYNC_OK);
					}
				}, new OnSyncError() {

					@Override
					public void OnSyncError(int result) {
						// Only a failure of this second step shows a dialog. A failure of the
						// first step just switches the icon to the error state.
						setRefreshActionButtonState(SYNC_ERROR);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setTitle(R.string.sync_error);
						alertDialogBuilder
								.setMessage(R.string.sync_error_info)
								.setPositiveButton(R.string.ok, null);
						alertDialogBuilder.show();
					}
				}).execute(String.valueOf (tournament.getExternal_id ()));

			}
		}, new OnSyncError() {

			@Override
			public void OnSyncError(int result) {
				setRefreshActionButtonState(SYNC_ERROR);
			}
		}).execute("");
	}
	
    /**
     * Poniższa metoda tworzy menu action bar.
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.activity_tournament, menu);

		// Ukryj pozycję zakończonych meczów
       	menu.removeItem(R.id.completedMatches);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection 	    
	    switch (item.getItemId()) {
	    
        case android.R.id.home:
            super.onBackPressed();
            break;
	        
        case R.id.action_exit:
	 			finish();
	            break;
	            
	        case R.id.action_refresh:
	        	sync();
	            break;
	            
	        case R.id.showBracket:
        		Intent intent = new Intent(this, BracketView.class);
        		intent.putExtra("tournament_id", tournament.get_id());
        		startActivityForResult(intent, 150);
	            break;
	            
	        case R.id.matchesWithoutCourt:
	      	  Intent intentC = new Intent(this, TournamentMatches.class);
            	  intentC.putExtra("court_id", 0);
            	  intentC.putExtra("tournament_id", tournament.get_id());
            	  startActivityForResult(intentC, 11);
	            break;
	            
	    default:
            break;
	    }

		// Every item, handled here or not, still passes on to the superclass and returns its
		// result.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Ustawia wygląd przycisku refresh - URUCHAMIA ANIMACJĘ!
	 * NIE URUCHAMIA DATA SYNC!
	 */
	public void setRefreshActionButtonState(int refreshing) {
		// The menu is null until onCreateOptionsMenu runs, so earlier calls are ignored. SYNC_ERROR
		// shows the error icon, SYNC_PROGRESS a spinner, and any other value the normal icon.
		if (optionsMenu != null) {
			// The menu is null until onCreateOptionsMenu runs, and calls made before then change
			// nothing.
			final MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
			if (refreshItem != null) {
				if (refreshing == SYNC_ERROR) {
					// The action view is cleared before the icon is set, because a progress view
					// set earlier would otherwise keep hiding the icon.
					refreshItem.setActionView(null);
					refreshItem.setIcon(R.drawable.ic_refresh_error);
				} else if (refreshing == SYNC_PROGRESS) {
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
					refreshItem.setIcon(R.drawable.ic_refresh);				
				}
			}
		}
	}	
   
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	((B5Application)getApplication()).liveScore.setAction("tournament");
    }	
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (!hasFocus) {
	        Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
	        sendBroadcast(closeDialog);
	    }
	    
        // Low-profile mode is applied again on every focus change, whether focus is gained or
        // lost.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

	}
}
