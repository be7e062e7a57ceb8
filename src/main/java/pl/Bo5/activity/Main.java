/*
 * Home screen for a logged-in user: if the stored session is not logged in it redirects at once to
 * Login. Otherwise it keeps the screen awake over the lock screen and lists each league round and
 * tournament in the shared database as a button that opens its own screen. The full-sync button
 * first uploads local data with SyncUp and, only when that succeeds, downloads through fullSync,
 * which redraws the list, ad background, version label and club name. Failures in either step are
 * reported in dialogs. The logged-as menu logs out through the server and then clears the local
 * session.
 */
package pl.Bo5.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.communication.Logout;
import pl.Bo5.data.Database;
import pl.Bo5.data.JSONParser;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.SyncDown;
import pl.Bo5.data.SyncUp;
import pl.Bo5.fragment.AboutApp;
import pl.Bo5.fragment.DemoType;
import pl.Bo5.fragment.PresenterOption;
import pl.Bo5.model.Session;
import pl.Bo5.model.base.Tournament;

public class Main extends _Base
	{	
	/**
	 * Set to this activity in onCreate and used for dialogs and sync tasks, so it is null before
	 * onCreate runs.
	 */
	private Context context;
	/**
	 * Display density, read again on each showLeagues call to turn the 200 dp button width into
	 * pixels.
	 */
	private float scale;
	
	/**
	 * The same database object the application holds, so a clear or sync done elsewhere is seen
	 * here.
	 */
	public Database db;
	public String lastConnectedPresenter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		db = ((B5Application) getApplication()).db;
		context = this;		
		
		((B5Application) getApplication()).liveScore.setAction("main");
		
		// The check runs on each creation. When logged out, Login is started and this activity
		// finishes without wiring any views.
		Session session = new Session(this);
		
		// if not logged in
		if(!session.isLoggedIn())
			{
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish();
			}
		else
			{		
			// Low profile dims the system bars; the window flags let the screen show over the
			// keyguard, turn on and stay on while this activity is visible.
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
						
			getActionBar().setTitle(R.string.app_name);						
			showLeagues();			
			
			
			((Button) findViewById(R.id.doFullSync)).setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View arg0)
					{					
					// The progress dialog covers only the upload; it is dismissed before fullSync,
					// which shows no progress of its own.
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(getResources().getString(R.string.sending_data));
					progressDialog.show();
					
					new SyncUp(context, db, new OnSyncCompleted()
						{				
						@Override
						public void OnSyncCompleted()
							{							
							progressDialog.dismiss();
							fullSync();
							}
						}, new OnSyncError()
						{
						@Override
						public void OnSyncError(int result)
							{
							progressDialog.dismiss();
							// A positive result is treated as the server refusing the data; zero
							// or negative falls through to a connectivity probe.
							if (result > 0)
								{
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
								alertDialogBuilder.setTitle(R.string.sync_error);
						 		alertDialogBuilder.setMessage(R.string.sync_error_denied);
								alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
								alertDialogBuilder.show();								
								}
							else 
								{
								try {
									// A bare POST to the API URL acts as a reachability test. An
									// exception means the server could not be reached, while a
									// normal return means the connection works but the upload
									// failed.
									JSONParser jParser = new JSONParser();
									jParser.get(B5Application.getApiUrl(), "POST", null);									
									} catch (Exception e) 
										{
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
										alertDialogBuilder.setTitle(R.string.sync_error);
								 		alertDialogBuilder.setMessage(R.string.sync_error_info);
										alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
										alertDialogBuilder.show();
										return;
										}
									// connection ok but upload failed for another reason
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
									alertDialogBuilder.setTitle(R.string.sync_error);
							 		alertDialogBuilder.setMessage(R.string.sync_upload_error_info);
									alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
									alertDialogBuilder.show();								
								}
							}
						}, true).execute("");
					}
				});

			((Button) findViewById(R.id.exampleMatch)).setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View arg0)
					{
					DemoType dt = new DemoType(context);
					dt.show(getFragmentManager(), "");
					}
				});
			
			TextView version = (TextView) findViewById(R.id.version);
			version.setText(B5Application.version + " - " + B5Application.getServerUrl().replace("http://", "").replace("https://", "").replace("tv.", "").replace("/", ""));
			TextView club = (TextView) findViewById(R.id.club);
			club.setText(B5Application.getStringPreference("clubName"));
			
			showAd();
			}
		}
	
	private void showAd()
		{
		// getAd yields a file path or null; with null the current background stays as it is.
		String ad = B5Application.getAd("main");
		if (ad != null)
			{
			RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.main_layout);
			Bitmap bitmap = BitmapFactory.decodeFile(ad);
			main_layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}		
		}
	
	public void fullSync()
		{
					new SyncDown(context, db, new OnSyncCompleted()
						{				
						@Override
						public void OnSyncCompleted()
							{	
						        showLeagues();
								// A non-null serverTimeWarning is formatted into the warning text.
								if (B5Application.serverTimeWarning != null)
									{
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
									alertDialogBuilder.setTitle(R.string.sync_warning);
							 		alertDialogBuilder.setMessage(String.format(getResources().getString(R.string.sync_warning_info), B5Application.serverTimeWarning));
									alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
									alertDialogBuilder.show();	
									}
								
								showAd();
								
								// An empty appLastVersion means no other version is known. Any
								// other value that differs from the running version enlarges the
								// label and turns it red, and nothing here resets that style.
								if (!B5Application.appLastVersion.equals("") && B5Application.appLastVersion.equals(B5Application.version) == false)							
									{
									TextView version = (TextView) findViewById(R.id.version);
									version.setTextColor(Color.RED);
									version.setTextSize(30.0f);
									version.setTypeface(null, Typeface.BOLD);
									}
							
							TextView club = (TextView) findViewById(R.id.club);
							club.setText(B5Application.getStringPreference("clubName"));
							}
						}, new OnSyncError()
						{
						@Override
						public void OnSyncError(int result)
							{
							// Same rule as the upload step: a positive result means refused.
							// Otherwise isOnline chooses between the general sync error and the
							// no-connection message.
							if (result > 0)
								{
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
								alertDialogBuilder.setTitle(R.string.sync_error);
						 		alertDialogBuilder.setMessage(R.string.sync_error_denied);
								alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
								alertDialogBuilder.show();
								}
							else if (B5Application.isOnline())
								{
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
								alertDialogBuilder.setTitle(R.string.sync_error);
						 		alertDialogBuilder.setMessage(R.string.sync_error_info);
								alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
								alertDialogBuilder.show();
								}
							else
								{
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
								alertDialogBuilder.setTitle(R.string.sync_error);
						 		alertDialogBuilder.setMessage(R.string.sync_error_no_connection);
								alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
								alertDialogBuilder.show();
								}								
							}
						}).execute("");
	    }
	
	public void showLeagues()
		{
		TextView noData = (TextView) findViewById(R.id.noData);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll1);	
		List<pl.Bo5.model.base.LeagueRound> leagueRounds = db.getLeagueRounds();
		List<Tournament> tournaments = db.getTournaments();
		// With no rounds and no tournaments the no-data text shows. In both branches the old
		// buttons are removed, so calling this again after a sync does not duplicate them.
		if (leagueRounds.size() + tournaments.size() == 0)
			{
			((HorizontalScrollView) findViewById(R.id.help)).setVisibility(View.VISIBLE);
			noData.setVisibility(View.VISIBLE);
			linearLayout.removeAllViews();
			}
		else
			{
			((HorizontalScrollView) findViewById(R.id.help)).setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
			linearLayout.removeAllViews();
			}
		scale = context.getResources().getDisplayMetrics().density ;
		// Each button is 200 dp wide and fills the row height, so at density 2.0 it is 400 px. The
		// right margin of 10 is in raw pixels and is not scaled.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 10, 0);
		if (leagueRounds.size() > 0)
			{
			for (final pl.Bo5.model.base.LeagueRound lr : leagueRounds)
				{	
				Button b = new Button(this);
				b.setBackgroundResource(R.drawable.score_button_main);
				b.setTextColor(Color.WHITE);
				// The label has three lines: league name, season name and round name.
				b.setText(lr.getLeague_name() + "\n" + lr.getLeague_season_name() + "\n" + lr.getName());
				b.setOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(View v)
						{
						Intent intent = new Intent(Main.this, LeagueRound.class);
						// The round object itself travels as an extra, so LeagueRound must be
						// Serializable or Parcelable.
						intent.putExtra("LeagueRound", lr);
						startActivity(intent);	
						}
					});
				linearLayout.addView(b, lp);
				}
			}	
		if (tournaments.size() > 0)
			{
			for (final Tournament t : tournaments)
				{
				Button b = new Button(this);
				b.setBackgroundResource(R.drawable.score_button_main);
				b.setTextColor(Color.WHITE);
				// An enlarged HTML entity symbol sits above the tournament name, with a blank line
				// between them.
				b.setText(Html.fromHtml("<big><big>&#127942;</big></big><br /><br />" + t.getName()));
				b.setOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(View v)
						{
						Intent intent = new Intent(Main.this, TournamentCourts.class);
						intent.putExtra("Tournament", t);
						// Request code 10 tags the tournament screen when it returns a result.
						startActivityForResult(intent, 10);
						}
					});
				linearLayout.addView(b, lp);
				}
			}	
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// The menu is kept in optionsMenu, and the logged-as item is titled with the current
		// session login.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.activity_main, menu);
		Session session = new Session(this);
		optionsMenu.findItem(R.id.action_logged_as).setTitle(getResources().getString(R.string.logged_as) + " " + session.getLogin());
		return super.onCreateOptionsMenu(menu);
		}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	      	
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			return true;
			
		case R.id.clearDbBtn:
			// Opens the about dialog, which cannot be dismissed by back or by an outside tap.
			AboutApp aa = new AboutApp(this);
			aa.setCancelable(false);
			aa.show(getFragmentManager(), "");
			break;
			
		case R.id.action_presenter:
			PresenterOption po = new PresenterOption(this);
			po.show(getFragmentManager(), "");
			break;
			
		case R.id.action_wifi:
			Intent a = new Intent(Settings.ACTION_WIFI_SETTINGS);			
			startActivity(a);
			break;
			
		case R.id.action_preference:
			Intent i = new Intent(this, Preference.class);
			startActivityForResult(i, 50);	
			break;
			
		case R.id.action_exit:
			finish();
			break;
			
		case R.id.action_logged_as:
			// The popup is anchored to the action-bar view of the same item.
			final View menuItemView = findViewById(R.id.action_logged_as);
			PopupMenu popupMenu = new PopupMenu(this, menuItemView);
			popupMenu.getMenuInflater().inflate(R.menu.logged_as, popupMenu.getMenu());			
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			   {
			   public boolean onMenuItemClick(MenuItem item)
			   {				   
				   // Any popup item leads to the logout confirmation; returning false leaves the
				   // click otherwise unhandled.
				   new AlertDialog.Builder(Main.this).setMessage(R.string.sure_to_logout)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{						
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							// Both the success and the error callback call logoutDone, so the
							// local session is cleared even when the server logout fails.
							new Logout(Main.this, new OnSyncCompleted()
								{				
								@Override
								public void OnSyncCompleted()
									{									
									logoutDone();
									}
								}, new OnSyncError()
								{
								@Override
								public void OnSyncError(int result)
									{
									logoutDone();
									}
								}).execute();							
							}
						}).setNegativeButton(R.string.no, null).show();
				   
				   return false;
			   }
			   });
			
			   popupMenu.show();
			   break;
		}
	
	return super.onOptionsItemSelected(item);
	}	

	@Override
	protected void onResume()
		{
		// The live-score action is set back to main each time this screen returns to the
		// foreground, as well as in onCreate.
		super.onResume();
		
		((B5Application) getApplication()).liveScore.setAction("main");	
		}
	
	public B5Application getApp()
		{
		return (B5Application) getApplication();
		}
	
	private void logoutDone()
		{
		// Clears the stored session, then starts Login and finishes, so back does not return to
		// the logged-out home screen.
		Session session = new Session(Main.this);
		session.logoutUser();
		Intent intent = new Intent(Main.this, Login.class);
		startActivity(intent);
		finish();			
		}
	
	}
