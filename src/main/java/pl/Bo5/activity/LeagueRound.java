/*
 * A screen for one league round, passed in as the serializable "LeagueRound" extra. Types 2 and 3
 * get a leading "LISTA" tab hosting the match list. Every group gets a tab tagged "ABTabTag"+id
 * that hosts a group fragment; fragments look up their group through that tag. For other types, a
 * timer uploads with SyncUp 60 s after creation and then 30 s after each sync ends, until the
 * activity finishes. The refresh icon mirrors sync state: other types upload on refresh, while
 * types 2 and 3 download and then restart this screen with the reloaded round. A match registered
 * through `setMatch` is re-read and updated on the next resume.
 */
package pl.Bo5.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Database;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.SyncDown;
import pl.Bo5.data.SyncUp;
import pl.Bo5.fragment.LeagueRoundGroupList;
import pl.Bo5.model.Match;
import pl.Bo5.model.base.LeagueRoundGroup;

public class LeagueRound extends Activity {
	public Database db;
	public pl.Bo5.model.base.LeagueRound leagueRound;
	private Context context;
	private ActionBar actionbar;
	/**
	 * State codes passed to `setRefreshActionButtonState`: progress 1, ok 0, error 2.
	 */
	public int SYNC_PROGRESS = 1;
	public int SYNC_OK = 0;
	public int SYNC_ERROR = 2;
	
	/**
	 * Key is the tab tag, which is also the fragment tag, so a group fragment can fetch its data
	 * with `getLeagueRoundGroup`.
	 */
	private HashMap<String, LeagueRoundGroup> leagueRoundGroupsByTag = new HashMap<String, LeagueRoundGroup>();
	/**
	 * Created during construction on the UI thread, so posted runs execute there.
	 */
	private Handler timerHandler = new Handler();

	private Menu optionsMenu;
	/**
	 * Set by `setMatch` and handled and cleared on the next `onResume`.
	 */
	private Match match;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_league_round);

		db = ((B5Application) this.getApplication()).db;
		context = this;
		leagueRound = ((pl.Bo5.model.base.LeagueRound) getIntent()
				.getSerializableExtra("LeagueRound"));

		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		actionbar = getActionBar();
		actionbar.setTitle(leagueRound.getLeague_name());
		actionbar.setSubtitle(leagueRound.getName());
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		List<LeagueRoundGroup> leagueRoundGroups = db.getLeagueRoundGroups(
				leagueRound.get_id(), false);

		// Added before the group tabs so that for types 2 and 3 the list is tab index 0, which the
		// home button returns to.
		if (leagueRound.getType() == 2 || leagueRound.getType() == 3) {
			ActionBar.Tab tab = actionbar.newTab();
			tab.setText(R.string.matches);
			tab.setTag("LISTA");
			tab.setTabListener(new TabListener<LeagueRoundGroupList>(this, (String) tab.getTag(),
					LeagueRoundGroupList.class));
			actionbar.addTab(tab);
			actionbar.setHomeButtonEnabled(true);
		}

		for (LeagueRoundGroup lrg : leagueRoundGroups) {
			ActionBar.Tab tab = actionbar.newTab();
			tab.setText(lrg.getName());
			tab.setTag("ABTabTag" + lrg.get_id());
			tab.setTabListener(new TabListener<pl.Bo5.fragment.LeagueRoundGroup>(this, (String) tab.getTag(),
					pl.Bo5.fragment.LeagueRoundGroup.class));
			// Same string as the fragment tag the TabListener uses.
			leagueRoundGroupsByTag.put((String) tab.getTag(), lrg);

			actionbar.addTab(tab);
		}

		if (leagueRound.getType() != 2 && leagueRound.getType() != 3) {
			// The first automatic upload comes 60 000 ms after creation.
			timerHandler.postDelayed(updateTimerThread, 60000L);
		}
		
	}

	@Override
	protected void onDestroy() {
		// Removes pending timer runs so that no new sync is scheduled after destruction.
		timerHandler.removeCallbacks(updateTimerThread);
		super.onDestroy();
	}

	/**
	 * Index counts the "LISTA" tab when one exists.
	 */
	public void changeTab(int index) {
		ActionBar actionbar = getActionBar();
		actionbar.selectTab(actionbar.getTabAt(index));
	}

	public LeagueRoundGroup getLeagueRoundGroup(String tag) {
		return leagueRoundGroupsByTag.get(tag);
	}
	
	

	/**
	 * Each run shows progress and starts a SyncUp. The next run is only posted from the completion
	 * or error callback, 30 000 ms later, so timer syncs do not overlap each other. The
	 * `isFinishing` check stops rescheduling once the activity is closing.
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			setRefreshActionButtonState(SYNC_PROGRESS);
			SyncUp sync = new SyncUp(context, db,
					new OnSyncCompleted() {
						@Override
						public void OnSyncCompleted() {
							if (!isFinishing()) timerHandler.postDelayed(updateTimerThread, 30000L);
							setRefreshActionButtonState(SYNC_OK);
						}
					},
					new OnSyncError() {
						@Override
						public void OnSyncError(int result) {
							if (!isFinishing()) timerHandler.postDelayed(updateTimerThread, 30000L);
							setRefreshActionButtonState(SYNC_ERROR);
						}
					});
			sync.execute("");
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept for `setRefreshActionButtonState`; until the menu exists, state changes are
		// ignored.
		optionsMenu = menu;

		getMenuInflater().inflate(R.menu.league, menu);
		return true;
	}
	
	
	/**
	 * Flags that are 0 or 1, toggled by the lock and stats menu items and read by fragments
	 * through the getters below.
	 */
	private int locked = 0;
	private int stats = 0;
	private int sortType = 0;
	public Boolean isStats() {
		return  (stats == 1) ? true : false;
	}
	public Boolean isLocked() {
		return  (locked == 1) ? true : false;
	}
	public int getSortType() {
		return sortType;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// For other types the press is consumed without doing anything.
			if (leagueRound.getType() == 2 || leagueRound.getType() == 3)
				actionbar.selectTab(actionbar.getTabAt(0));
			return true;
		case R.id.action_exit:
			finish();
			break;
		case R.id.action_stats:
			ActionBar actionbar = getActionBar();
			// Stats do not apply to the match list, so the press only goes on to `super`.
			if(actionbar.getSelectedTab().getTag().equals("LISTA"))
				break;
			// Found by the same tag its TabListener used when adding it.
			pl.Bo5.fragment.LeagueRoundGroup lrg = (pl.Bo5.fragment.LeagueRoundGroup) getFragmentManager()
					.findFragmentByTag((String) actionbar
							.getSelectedTab().getTag());
			// Toggles: stats 0 switches the fragment to stats with the queue icon; otherwise it
			// shows results with argument 0 and the trophy icon.
			if (stats == 0) {
	            stats = 1;
	            lrg.setStats();
	            item.setIcon(R.drawable.ic_queue);
			}
			else {
	            stats = 0;
	            lrg.setResults(0);
	            item.setIcon(R.drawable.ic_trophy);
			}
			break;
		case R.id.menu:
			// Opens Main and closes this round.
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
			finish();
			break;
		case R.id.action_lock:
			if (locked == 0) {
	            item.setIcon(R.drawable.ic_lock);
	            locked = 1;
			} else {
	            item.setIcon(R.drawable.ic_unlock);
	            locked = 0;
			}
			break;
		case R.id.action_refresh:
			setRefreshActionButtonState(SYNC_PROGRESS);
			// Other types upload local changes. Types 2 and 3 download, then start a fresh copy of
			// this activity with the round re-read by external id, so the tabs are rebuilt from
			// new data. On that success path the icon is not reset because this instance finishes.
			if (leagueRound.getType() != 2 && leagueRound.getType() != 3) {
				SyncUp sync = new SyncUp(this, db,
						new OnSyncCompleted() {
							@Override
							public void OnSyncCompleted() {
								setRefreshActionButtonState(SYNC_OK);
							}
						},
						new OnSyncError() {
							@Override
							public void OnSyncError(int result) {
								setRefreshActionButtonState(SYNC_ERROR);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										LeagueRound.this);

								alertDialogBuilder
										.setTitle(R.string.sync_error);
								alertDialogBuilder
										.setMessage(R.string.sync_error_info);
								alertDialogBuilder.setPositiveButton(
										R.string.ok, null);
								alertDialogBuilder.show();
							}
						});
				sync.execute("");
			} else {
				SyncDown sync = new SyncDown(context, db,
						new OnSyncCompleted() {
							@Override
							public void OnSyncCompleted() {
								Intent intent = new Intent(LeagueRound.this,
										LeagueRound.class);
								intent.putExtra(
										"LeagueRound",
										db.getLeagueRoundByExternalId(leagueRound
												.getExternal_league_round_id()));
								startActivity(intent);
								finish();
							}
						}, new OnSyncError() {
							@Override
							public void OnSyncError(int result) {
								setRefreshActionButtonState(SYNC_ERROR);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										LeagueRound.this);

								alertDialogBuilder
										.setTitle(R.string.sync_error);
								alertDialogBuilder
										.setMessage(R.string.sync_error_info);
								alertDialogBuilder.setPositiveButton(
										R.string.ok, null);
								alertDialogBuilder.show();
							}
						});
				sync.execute("");
			}
		// The refresh case has no break and falls through to here, which only breaks.
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Error shows the error icon, progress swaps the icon for an indeterminate spinner, and any
	 * other value restores the normal icon.
	 */
	public void setRefreshActionButtonState(final int refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_refresh);
			if (refreshItem != null) {
				if (refreshing == SYNC_ERROR) {
					refreshItem.setActionView(null);
					refreshItem.setIcon(R.drawable.ic_refresh_error);
				} else if (refreshing == SYNC_PROGRESS) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
					refreshItem.setIcon(R.drawable.ic_refresh);
				}
			}
		}
	}
	
	/**
	 * Adds each tab's fragment into the content area the first time the tab is selected, then only
	 * attaches or detaches it, so one instance per tag keeps its state across tab switches.
	 */
	public static class TabListener<T extends Fragment> implements
	ActionBar.TabListener {
	  private final Activity myActivity;
	public final String myTag;
	  private final Class<T> myClass;

	  public TabListener(Activity activity, String tag, Class<T> cls) {
	      myActivity = activity;
	      myTag = tag;
	      myClass = cls;
	  }

	
	  public void onTabSelected(Tab tab, FragmentTransaction ft) {
		  Fragment myFragment = myActivity.getFragmentManager().findFragmentByTag(myTag);        

		  if(myFragment == null) {
        	  // Created by class name with no arguments; the fragment gets its data from the
        	  // activity.
        	  myFragment = Fragment.instantiate(myActivity, myClass.getName());
        	  ft.add(android.R.id.content, myFragment, myTag);
          } else {
        	  ft.attach(myFragment);
          }
	  }


	  public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		  Fragment myFragment = myActivity.getFragmentManager().findFragmentByTag(myTag);

		  if (myFragment != null) {              
        	  ft.detach(myFragment);
          }
	  }


	  public void onTabReselected(Tab tab, FragmentTransaction ft) {

	  }
	}

	public void setMatch(Match m) {
		this.match = m;		
	}
	
	/**
	 * If a match was registered, it is re-read. A match that can finish is marked finished with
	 * ordinal number 1, and observers are told to redraw. The reference is then cleared so each
	 * registration is handled once.
	 */
	@Override
  	public void onResume() {
     	super.onResume();
     	
     	if(match != null) {
     		match.refetch();
     		if(match.canFinish()) {
     			match.getBase().setStatus(pl.Bo5.model.base.Match.STATUS_FINISHED);
     			match.getBase().setCurrentOrdinalNumber(1);
     		}
     		match.notifyObservers();
     	}
     	match = null;
 	} 
}
