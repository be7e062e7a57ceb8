/*
 * Shows a tournament's matches, optionally limited to one court and to finished ones, as a column
 * of buttons that open the scoring screen. onCreate loads the tournament and court by intent ids
 * and draws the list from the local database. onResume then runs a two-stage sync that redraws the
 * list when it succeeds. printMatchList rebuilds every button each time it runs, so it can be
 * called repeatedly. The refresh menu item reflects sync state through
 * setRefreshActionButtonState, which does nothing until the menu exists.
 */
package pl.Bo5.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Database;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.SyncUp;
import pl.Bo5.fragment.ChooseCourt;
import pl.Bo5.model.MatchCollection;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.Match;
import pl.Bo5.model.base.Tournament;

public class TournamentMatches extends _Base {
	/**
	 * Both may be null after lookup; the null checks below decide the title, the query's court id
	 * and whether anything is drawn at all.
	 */
	private Tournament tournament;
	private Court court;
	private Database db;
	/**
	 * Set in onCreateOptionsMenu and null before then; this is a separate field from the protected
	 * optionsMenu in _Base, which the super call fills.
	 */
	private Menu optionsMenu;
	/**
	 * Read from the "completedMatches" extra; it is passed to the match query and also hides the
	 * completed-matches menu item.
	 */
	private Boolean onlyCompleted=false;
	
	private Context context;
	
	/**
	 * Codes for setRefreshActionButtonState; any value other than SYNC_ERROR or SYNC_PROGRESS is
	 * treated as OK.
	 */
	public int SYNC_PROGRESS=1, SYNC_OK=0, SYNC_ERROR=2;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tournament_court);

		
		this.context=this;
		
		db=((B5Application) getApplication()).db; 
		
		// A missing extra falls back to id 0 for both lookups.
		tournament=db.getTournament(getIntent().getIntExtra("tournament_id", 0));
		court=db.getCourt(getIntent().getIntExtra("court_id", 0));
		((B5Application) getApplication()).liveScore.setAction("court");
		this.onlyCompleted=getIntent().getBooleanExtra("completedMatches", false);
		

		
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		 
		 
		ActionBar actionbar= getActionBar();
		
		// The title is "tournament - court" when both are loaded, only the tournament name when
		// the court is missing, and left unchanged when there is no tournament.
		if (null!=tournament && null!=court) {
			
			String courtName;
			
			// The courtFullName preference chooses between the court's full name and the localized
			// court string formatted with its short name.
			if (B5Application.getPreference("courtFullName", false)) {
				courtName= this.court.getFullName();
			} else {
				courtName=String.format(getResources().getString(R.string.court), this.court.getName());
			}
			
			actionbar.setTitle(this.tournament.getName()+" - "+courtName);
			
		} else if (null!=this.tournament){
			actionbar.setTitle(this.tournament.getName());
		} 
		actionbar.setDisplayHomeAsUpEnabled(true);
		 
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		 
	
		
		// First drawn from local data; the sync started in onResume redraws the list once it
		// finishes.
		printMatchList();
		
		

		

		
		// A non-null value is used as a file path, and the decoded image is shown in the ad view.
		String ad=B5Application.getAd("matches");
		
		if (null!=ad) {
			
			
			ImageView img=(ImageView)findViewById(R.id.ad_matches);
			final Bitmap bitmap=BitmapFactory.decodeFile(ad); 

	
			img.setImageBitmap(bitmap);
			
		}
	
	}

  	@Override
  	protected void onResume(){
  		super.onResume();
  		// Runs on every resume, including the first one after onCreate.
  		sync();
  		
  	}
 
    private void printMatchList() {
    	
// Without a tournament nothing is drawn; otherwise the layout is cleared first so repeated calls
// don't stack duplicate buttons.
if (null!=this.tournament){
    	
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
		linearLayout.removeAllViews();

		
		
		
		// With no court, court id 0 is passed to the query.
		MatchCollection matchCollection = db.getMatchesByTournamentAndCourt(this.tournament.get_id(), (null!=court?court.get_id():0), onlyCompleted);
		
		SparseArray<Match> matches= matchCollection.getMatches();
		
		
		//Sort matches
		
		List<Match> list = new LinkedList<Match>();
	    // The SparseArray values are copied into a list so that Collections.sort can order them.
	    for(int i = 0; i < matches.size(); i++) {
	    	 list.add(matches.valueAt(i));
	    }

	    // Order by finish status, then by start time
		Collections.sort(list, new Comparator<Match>(){
		public int compare(Match m1, Match m2) {
			int r=0;
			
			// Every status other than finished collapses to 0, so only finished versus unfinished
			// matters, and finished matches sort last.
			int s1=(m1.getStatus()==Match.STATUS_FINISHED?Match.STATUS_FINISHED:0);
			int s2=(m2.getStatus()==Match.STATUS_FINISHED?Match.STATUS_FINISHED:0);
			
			if (s1==s2) {


				// Within a group, a null start sorts after any set start. For example, unfinished
				// at 10:00, unfinished with no start and finished at 09:00 come out in exactly
				// that order.
				if (m1.getStart()==null) {
					r=(m2.getStart()==null?0:1);
				} else {
					if (m2.getStart()==null) {
						r=-1;
					} else {
						r=m1.getStart().compareTo(m2.getStart());
					}
				}
			} else {
				r=(s1>s2?1:-1);
				
			}
			
			return r;
		}});
		
	    

		// The label begins with the start as hour:minute then day-month-year, or "-" when there is
		// no start; the rest is HTML rendered by Html.fromHtml.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");
		for (final Match m : list) {
			
				String label="";
				
				if (null!=m.getStart()) {
					 label=label+df.format(m.getStart());
				} else {
					label=label+"-";
				}

				label=label+"<big>";
				
				Button b = new Button(this);
				
				// Team matches that aren't debel show the racket and the team names. Other team or
				// debel matches show single names, used only when the match is not debel and its
				// first player is known, or else lists of paired names. Plain matches show two
				// player names.
				if (m.isTeam() || m.isDebel()) {
					if (m.isTeamMatch() && !m.isDebel()){
						
						if (m.getRacket()>0) {
							label=label+"<br /><b>"+getResources().getString(R.string.racket)+" #"+m.getRacket()+"</b>";
						}
	
						if (m.getPlayerByIndex(0)>0 && m.getPlayerTeam(m.getPlayerByIndex(1))>0) {
							label=label+"<small><br /><b>"+matchCollection.getTeam(m.getPlayerTeam(m.getPlayerByIndex(0))).getName();
							label=label+"</b> vs ";
							
							label=label+" <b>"+matchCollection.getTeam(m.getPlayerTeam(m.getPlayerByIndex(1))).getName()+"</b></small>";
						}
	
					} else {
						
						if (!m.isDebel() && m.getPlayerByIndex(0)>0 && null!=(matchCollection.getPlayer(m.getPlayerByIndex(0)))) {
							
							
							label=label+"<br /><b>"+matchCollection.getPlayer(m.getPlayerByIndex(0)).getFullName();
							label=label+"</b> vs <b>";
			
							label=label+matchCollection.getPlayer(m.getPlayerByIndex(1)).getFullName()+"</b>";
							
							if (m.getPlayerByIndex(0)>0 && m.getPlayerTeam(m.getPlayerByIndex(1))>0) {
								label=label+"<small><br /><b>"+matchCollection.getTeam(m.getPlayerTeam(m.getPlayerByIndex(0))).getName();
								label=label+"</b> ";
								if (m.getRacket()>0) {
									label=label+"[#"+m.getRacket()+"]";
								}
								label=label+" <b>"+matchCollection.getTeam(m.getPlayerTeam(m.getPlayerByIndex(1))).getName()+"</b></small>";
							}
							
						} else {
							
							
							String p1 = "";
							String p2 = "";
	
							// Players are paired by position across both sides. A position is
							// listed only when neither side's player has an external id from 30 to
							// 99. An exception in the name lookup is swallowed, so that position
							// is partly or wholly left out.
							for (int p = 0; p < m.getMaxPlayersInTeams(); p++) {
								
								if ((m.getPlayerByTeamIndexAndIndex(0, p)<=0 || (matchCollection.getPlayer(m.getPlayerByTeamIndexAndIndex(0, p)).getExternal_id()<30) || (matchCollection.getPlayer(m.getPlayerByTeamIndexAndIndex(0, p)).getExternal_id()>=100)) &&
										(m.getPlayerByTeamIndexAndIndex(1, p)<=0 || (matchCollection.getPlayer(m.getPlayerByTeamIndexAndIndex(1, p)).getExternal_id()<30) || (matchCollection.getPlayer(m.getPlayerByTeamIndexAndIndex(1, p)).getExternal_id()>=100))) {
								
									try {
										p1=p1+"<b>"+matchCollection.getPlayer(m.getPlayerByTeamIndexAndIndex(0, p)).getFullName()+"</b> / ";
										p2=p2+"<b>"+matchCollection.getPlayer(m.getPlayerByTeamIndexAndIndex(1, p)).getFullName()+"</b> / ";
									} catch (Exception e) {
										
									}
								}
							}
	
							
							// Trims the trailing " / " (3 characters), so "<b>A</b> / <b>B</b> / "
							// becomes "<b>A</b> / <b>B</b>".
							if (p1.length()>3 && p2.length()>3) {
								label=label+"<br />"+p1.substring(0, p1.length()-3) +"<br />vs<br />"+p2.substring(0, p2.length()-3) ;
							} else {
								label=label+"<br />"+p1+"<br />vs<br />"+p2;
							}
						}
					}
				} else {
					label=label+"<br /><b>"+matchCollection.getPlayer(m.getPlayerByIndex(0)).getFullName();
						label=label+"</b> vs <b>";

					label=label+matchCollection.getPlayer(m.getPlayerByIndex(1)).getFullName()+"</b>";
				}
				
				label=label+"</big>";
				
				// Finished matches are wrapped in silver text, with the localized finished label
				// in upper case above the smaller original label.
				if (m.getStatus()==Match.STATUS_FINISHED) {

					label="<font color='silver'>"+getResources().getString(R.string.match_finished).toUpperCase()+"<small><br />"+label+"</small></font>";
					
				}
				
				b.setText(Html.fromHtml(label));
				
				b.setBackgroundResource(R.drawable.score_button_main);
				b.setTextColor(Color.WHITE);
				b.setTextSize(25f);
				b.setPadding(3, 3, 3, 3);

				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						final Intent intent=new Intent(TournamentMatches.this, Score.class);
						intent.putExtra("match_id", m.get_id());
						intent.putExtra("tournament_id", tournament.get_id());
						
						// A match with court id 0 opens ChooseCourt with the prepared intent
						// instead of starting Score directly.
						if (m.getCourtId()==0) {
							ChooseCourt ccf= new ChooseCourt(db, tournament, m, intent);
							ccf.show(getFragmentManager(), "");
						} else {
						
							// Non-team matches where either player has an external id from 30 to
							// 99 first ask for confirmation with the match_is_for_temporary_user
							// message; Yes starts Score and No does nothing.
							if (!m.isTeam() && (
									(matchCollection.getPlayer(m.getPlayerByIndex(0)).getExternal_id()>=30 && matchCollection.getPlayer(m.getPlayerByIndex(0)).getExternal_id()<100) ||
									(matchCollection.getPlayer(m.getPlayerByIndex(1)).getExternal_id()>=30 && matchCollection.getPlayer(m.getPlayerByIndex(1)).getExternal_id()<100)
								)) {
								new AlertDialog.Builder(TournamentMatches.this)
				    	        .setMessage(R.string.match_is_for_temporary_user)
				    	        .setPositiveButton(R.string.yes,
				    	                new DialogInterface.OnClickListener() {
				    	                @Override
				    	                public void onClick(DialogInterface dialog, int which) {
				    	                	startActivityForResult(intent, 15);
				    	                }
				    	            })
				    	        .setNegativeButton(R.string.no, null)
				    	        .show();
							} 
							
							else {
								startActivityForResult(intent, 15);
							}
						}
					}
				});

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(30, 20, 30, 0);
				linearLayout.addView(b, layoutParams);
			
		}

    } 
    }
    
    
    /**
     * Runs two stages: a general SyncUp with an empty argument, then, only when that completes, a
     * MODE_DIFF_MATCHES SyncUp for the tournament's external id. Only a full success redraws the
     * list and resets the icon.
     */
    public void sync() {
    	
    	
    	    	setRefreshActionButtonState(SYNC_PROGRESS);
    	
		SyncUp st=new SyncUp(context, db, new  OnSyncCompleted() {
			
			@Override
			public void OnSyncCompleted() {				

				SyncUp st2=new SyncUp(context, SyncUp.MODE_DIFF_MATCHES, db, new  OnSyncCompleted() {
					
					@Override
					public void OnSyncCompleted() {				
						setRefreshActionButtonState(SYNC_OK);
						printMatchList();
					}
				}, new OnSyncError() {
					
					@Override
					public void OnSyncError(int code) {
						setRefreshActionButtonState(SYNC_ERROR);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				        alertDialogBuilder.setTitle(R.string.sync_error); 
				        alertDialogBuilder.setMessage(R.string.sync_error_info);
				        alertDialogBuilder.setPositiveButton(R.string.ok, null);
				        alertDialogBuilder.show();
						
					}
				});
				
				// Without a tournament the second stage is skipped and the state is set to OK,
				// without a redraw.
				if (null!=tournament) st2.execute(String.valueOf(tournament.getExternal_id()) );
				else setRefreshActionButtonState(SYNC_OK);
				
			}
			}, 
				
				new OnSyncError() {
					
					@Override
					public void OnSyncError(int code) {
						setRefreshActionButtonState(SYNC_ERROR);
						// If the first stage fails, the list is still redrawn from local data,
						// whereas a second-stage failure only shows the error dialog.
						printMatchList();
						
					}
				}
			);
			st.execute("");

    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	optionsMenu=menu;
    	
        getMenuInflater().inflate(R.menu.activity_tournament, menu);

    	// The completed-matches item is hidden when this screen already shows completed matches;
    	// the matchesWithoutCourt item is always removed.
    	if (onlyCompleted)  menu.removeItem(R.id.completedMatches);
    	menu.removeItem(R.id.matchesWithoutCourt);

        // The super call adds the language menu, sets its flag icon and returns true.
        return super.onCreateOptionsMenu(menu);

    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
            	sync();
      		  break;
            case R.id.showBracket: {
            	final Intent intent2 = new Intent(this, BracketView.class);
               intent2.putExtra("tournament_id", tournament.get_id());
               startActivityForResult(intent2, 150);
                break;                
            }
            	
            case android.R.id.home:
            	
            	super.onBackPressed();
            	break;

            case R.id.action_exit:
            	finish();
            	break;

            // Opens another instance of this screen for the same tournament and court, limited to
            // completed matches.
            case R.id.completedMatches: {
            	final Intent intent2 = new Intent(this, TournamentMatches.class);
            	intent2.putExtra("completedMatches", true);
            	intent2.putExtra("court_id", (null!=court?court.get_id():0));
            	intent2.putExtra("tournament_id", tournament.get_id());
            	startActivityForResult(intent2, 10);
                break;            	
            	
            }
            
        }
        
        // Every item then also reaches _Base, which restarts the activity if the item changed the
        // language.
        return super.onOptionsItemSelected(item);
    }        


     /**
      * SYNC_ERROR shows the error icon, SYNC_PROGRESS a progress view, and anything else the normal icon.
      */
     public void setRefreshActionButtonState(int refreshing) {
    	 
    	 // Sync can call this before the menu or its refresh item exists, so both are checked for
    	 // null.
    	 if (optionsMenu!=null) {
         final MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
         if (refreshItem != null) {
             if (refreshing==SYNC_ERROR) {
            	 refreshItem.setActionView(null);
            	 refreshItem.setIcon(R.drawable.ic_refresh_error);
             } else if (refreshing==SYNC_PROGRESS) {
                 refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
             } else {
            	 refreshItem.setActionView(null);
            	 refreshItem.setIcon(R.drawable.ic_refresh);
             }
         }
    	 }
     }
     
     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
         super.onWindowFocusChanged(hasFocus);
         
         // On losing focus, system dialogs are asked to close; low-profile mode is set again on
         // every focus change.
         if(!hasFocus) {
             Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
             sendBroadcast(closeDialog);
         }
         
         getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
     }     
 
     
    
}
