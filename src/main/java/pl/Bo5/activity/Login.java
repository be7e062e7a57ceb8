/*
 * Signs a user in: the login button stores the chosen server index in the application session,
 * then runs an Authentication task with the typed username and password. On success the shared
 * database is cleared and Main replaces this screen. On failure a dialog says whether the device
 * is offline or the credentials were refused. The options menu offers Wi-Fi settings, preferences,
 * the about dialog and exit.
 */
package pl.Bo5.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Authentication;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.fragment.AboutApp;

public class Login extends _Base
	{
				
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Both locals refer to this activity: login is handed to Authentication, while activity is
		// used for the Intent and the dialogs.
		final Login login = this;
			
		final Activity activity = this;
		((Button) findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View arg0)
				{
				((B5Application) getApplication()).session.setServer(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition());
											
				// The server index is written to the session before authentication runs. The index
				// is the spinner position, so the order of the spinner's entries defines it.
				new Authentication(login, new OnSyncCompleted()
					{				
					@Override
					public void OnSyncCompleted()
						{						
						((B5Application) getApplication()).db.clear();
							// The shared database is emptied on every successful login before Main
							// is opened; finish keeps Login off the back stack.
							Intent intent = new Intent(activity, Main.class);
							startActivity(intent);
							finish();
						}
					}, new OnSyncError()
					{
					@Override
					public void OnSyncError(int result)
						{
						// The result code is ignored and only connectivity picks the dialog:
						// offline gives the no-connection message, and online is reported as a
						// refused authorization.
						if (!B5Application.isOnline())
							{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							alertDialogBuilder.setTitle(R.string.sync_error);
					 		alertDialogBuilder.setMessage(R.string.sync_error_no_connection);
							alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
							alertDialogBuilder.show();		
							}
						else
							{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							alertDialogBuilder.setTitle(R.string.authorization);
					 		alertDialogBuilder.setMessage(R.string.authorization_error);
							alertDialogBuilder.setPositiveButton(R.string.ok, null);                          
							alertDialogBuilder.show();							
							}
						}
					}).execute(((TextView) findViewById(R.id.txtUsername)).getText().toString(), ((TextView) findViewById(R.id.txtPassword)).getText().toString());
				}
			});
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return super.onCreateOptionsMenu(menu);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{				
		switch (item.getItemId())
		{
		case R.id.action_wifi:
			Intent a = new Intent(Settings.ACTION_WIFI_SETTINGS);			
			startActivity(a);
			break;
			
		case R.id.action_preference:
			Intent i = new Intent(this, Preference.class);
			// Request code 50 tags the preferences screen when it returns a result.
			startActivityForResult(i, 50);	
			break;
			
		case R.id.downloadNewVersion:
			AboutApp aa = new AboutApp(this);
			aa.setCancelable(false);
			aa.show(getFragmentManager(), "");
			break;
			
		case R.id.action_exit:
			finish();
			break;
			
		// The home button is consumed here and does nothing.
		case android.R.id.home:
			return true;
		}
	return super.onOptionsItemSelected(item);
	}
	
	}
