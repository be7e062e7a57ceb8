/*
 * Shows a full-screen scoreboard for one match: two player names, their results, up to three set
 * markers each, and a gold highlight on the serving row. The data comes from one of three sources.
 * It can be polled from a URL through PresenterReciver, where each reply schedules the next fetch
 * 500 ms later. It can be read once from intent extras. Without either, a blank screen is shown.
 * fillData writes one player into the top or bottom row, and fillServe then colours the server's
 * row. A rotate extra turns the layout and closes the screen when the device reaches a given
 * orientation. Any key closes it with RESULT_CANCELED.
 */
package pl.Bo5.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.R;
import pl.Bo5.data.OnSyncCompletedWithResult;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.PresenterReciver;
import pl.Bo5.model.base.Match;

public class Result extends Activity {

	private ImageView p0s1, p0s2, p0s3, p1s1, p1s2, p1s3, error;

	OrientationEventListener orientationListener;	
	private TextView pn0, pn1, r0, r1;

	/**
	 * Gold colour used for the serving row's name and result text, and as the name's background
	 * when lostServe is 0.
	 */
	private int serveColor = Color.rgb (255, 215, 0);

	private Handler updaterHandler;
	private String jsonUrl = "";
	/**
	 * Each run issues one fetch, and the next run is posted only from that fetch's callbacks, so
	 * fetches follow each other rather than overlap.
	 */
	private Runnable updaterThread = new Runnable() {
		@Override
		public void run() {
			getResultFromUrl();
		}
	};

	/**
	 * Counts consecutive failed fetches and is reset to 0 by any successful one.
	 */
	private int connectionErrorIterator = 0;
	LinearLayout matchResultMain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_result);

		pn0 = (TextView) findViewById(R.id.playerName0);
		pn1 = (TextView) findViewById(R.id.playerName1);

		r0 = (TextView) findViewById(R.id.mresult0);
		r1 = (TextView) findViewById(R.id.pMR1);

		p0s1 = (ImageView) findViewById(R.id.p0s1);
		p0s2 = (ImageView) findViewById(R.id.p0s2);
		p0s3 = (ImageView) findViewById(R.id.p0s3);
		p1s1 = (ImageView) findViewById(R.id.p1s1);
		p1s2 = (ImageView) findViewById(R.id.p1s2);
		p1s3 = (ImageView) findViewById(R.id.p1s3);
		error = (ImageView) findViewById(R.id.imageError);

		matchResultMain	= (LinearLayout) findViewById(R.id.matchResultMain);

		if (getIntent().getStringExtra("getFromUrl") != null) {
			
			// The layout stays hidden until showResultFromJson has parsed a full result.
			matchResultMain.setVisibility(View.GONE);
			
			
			jsonUrl = getIntent().getStringExtra("getFromUrl");
			updaterHandler = new Handler();
			// A zero delay still queues the first fetch on the main looper, so it runs after
			// onCreate returns.
			updaterHandler.postDelayed(updaterThread, 0);
		}
		else if (getIntent().getStringExtra("player0") != null) {
			// 1 means the intent's player0 goes to the bottom row. For example, with servePlayer 0
			// and serveSide 0, player0 lands in the bottom row.
			int reverseSide = 0;
			int serveSide = getIntent().getIntExtra("serveSide", 0);

			if (getIntent().getIntExtra("servePlayer", 0) == 0
					&& getIntent().getIntExtra("serveSide", 0) == 0) {
				reverseSide = 1;
			} else if (getIntent().getIntExtra("servePlayer", 0) == 1
					&& getIntent().getIntExtra("serveSide", 0) == 1) {
				reverseSide = 1;
			}

			// Without rotation both values are flipped. In the same example reverseSide becomes 0
			// and serveSide 1, so player0 sits in the top row and that row is highlighted as
			// serving.
			if (getIntent().getIntExtra("rotate", 0) == 0) {
				reverseSide = (reverseSide == 1) ? 0 : 1;
				serveSide = (serveSide == 1) ? 0 : 1;
			}

			fillData(reverseSide, getIntent().getStringExtra("player0"),
					getIntent().getIntExtra("result0", 0),
					getIntent().getIntExtra("sets0", 0));

			fillData(((reverseSide == 1) ? 0 : 1),
					getIntent().getStringExtra("player1"),
					getIntent().getIntExtra("result1", 0),
					getIntent().getIntExtra("sets1", 0));

			fillServe(getIntent().getIntExtra("status", 0),
					getIntent().getIntExtra("servePlayer", 0), serveSide, getIntent()
					.getIntExtra("lostServe", 1));

			// Tap-to-close is offered only in the unrotated layout. Rotated screens close through
			// the orientation listener instead.
			if (getIntent().getIntExtra("rotate", 0) == 0) {
				matchResultMain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent returnIntent = new Intent();
						setResult(RESULT_CANCELED, returnIntent);
						finish();
					}
				});
			}
		} else {

			// The empty layout keeps its space. Empty names never make it visible.
			matchResultMain.setVisibility(View.INVISIBLE);
			
			fillData(0, "", 0, 0);
			fillData(1, "", 0, 0);
			fillServe(0, 0, 0, 1);
		}
		
		// The extra is used directly as degrees for the layout rotation.
		if (getIntent().getIntExtra("rotate", 0) > 0) {


			matchResultMain.setRotation(getIntent().getIntExtra("rotate", 0));

			orientationListener = new OrientationEventListener(this,
					SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					// The bounds are exclusive: 270 closes the screen, while 240 and 300 do not.
					// The listener disables itself first so later sensor events cannot call finish
					// again.
					if (orientation > 240 && orientation < 300) {
						orientationListener.disable();
						Intent returnIntent = new Intent();
						setResult(RESULT_CANCELED, returnIntent);
						finish();
					}
				}
			};

			orientationListener.enable();

		}
	}
	private void getResultFromUrl() {
		new PresenterReciver(
				new OnSyncCompletedWithResult() {					
					@Override
					public void OnSyncCompletedWithResult(JSONObject result) {
						showResultFromJson(result);
						error.setVisibility(View.GONE);
						connectionErrorIterator = 0;
						// Once onDestroy or onKeyDown has cleared the handler, neither callback
						// posts another run, which ends the polling loop.
						if (updaterHandler!=null) updaterHandler.postDelayed(updaterThread, 500);
					}
				},
				new OnSyncError() {					
					@Override
					public void OnSyncError(int result) {
						connectionErrorIterator++;
						// The error icon appears from the third consecutive failure, when the
						// counter reaches 3. The next success hides it again.
						if (connectionErrorIterator>2) error.setVisibility(View.VISIBLE);
						if (updaterHandler!=null) updaterHandler.postDelayed(updaterThread, 500);
					}
				}
				
				)
		.execute(jsonUrl, "3");
		
		
	}

	/**
	 * Wyświetla wynik meczu (wraz z serwisem) na podstawie danych pochodzących
	 * z obiektu JSON.
	 *@param JSONObj
	 *             
	 */
	private void showResultFromJson(JSONObject JSONObj) {

		try {
			JSONArray players = JSONObj.getJSONArray("players");
			JSONObject serve = JSONObj.getJSONObject("serve");

			int reverseSide = 0;
			// The JSON player is 1-based while the intent extra is 0-based. The JSON side is the
			// match's 0 or 1, counted here as 1 or 2. For example, player 1 with side 1 gives
			// servePlayer 0 and reverseSide 1.
			int servePlayer = serve.getInt("player") - 1;
			int serveSide = serve.getInt("side") + 1;

			// With JSON player 2 serving on JSON side 0, servePlayer is 1 and serveSide 1, so
			// reverseSide is 1 and player 1 goes to the top row.
			if (servePlayer == 0 && serveSide == 2) {
				reverseSide = 1;
			} else if (servePlayer == 1 && serveSide == 1) {
				reverseSide = 1;
			}

			fillData(reverseSide, players.getJSONObject(0).getString("surname"),
					players.getJSONObject(0).getInt("result"),
					players.getJSONObject(0).getInt("setResult"));

			fillData(((reverseSide == 1) ? 0 : 1),
					players.getJSONObject(1).getString("surname"),
					players.getJSONObject(1).getInt("result"),
					players.getJSONObject(1).getInt("setResult"));

			fillServe(JSONObj.getInt("status"), servePlayer, serveSide,
					serve.getInt("lost"));
			matchResultMain.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			// A missing key leaves any rows already filled by earlier calls as they are, and the
			// next poll tries again.
			e.printStackTrace();
		}

	}

	/**
	 * Oznacza kolorem gracza, który serwuje.
	 *@param status - aktualny etap meczu
	 *@param player - który z graczy jest na serwisie (0 lub 1)
	 *@param side - strona serwującego (1 - górny wiersz, inaczej dolny)
	 *@param lostServe - 0 wyróżnia dodatkowo tło nazwiska serwującego
	 *             
	 */
	protected void fillServe(int status, int player, int side, int lostServe) {
		// Every call first restores white text and transparent backgrounds, so a highlight from an
		// earlier call is removed before the new one is drawn.
		pn0.setTextColor(Color.WHITE);
		pn1.setTextColor(Color.WHITE);
		r0.setTextColor(Color.WHITE);
		r1.setTextColor(Color.WHITE);
		pn0.setBackgroundColor (Color.TRANSPARENT);
		pn1.setBackgroundColor (Color.TRANSPARENT);
		

		// For any other status no row is highlighted.
		if (status == Match.STATUS_DURING) {
			if (side == 1) {

				pn0.setTextColor(serveColor);
				r0.setTextColor(serveColor);
				if (lostServe == 0) {
					pn0.setBackgroundColor(serveColor);
					pn0.setTextColor(Color.BLACK);
				}
			} else {
				pn1.setTextColor(serveColor);
				r1.setTextColor(serveColor);
				if (lostServe == 0) {
					pn1.setBackgroundColor(serveColor);
					pn1.setTextColor(Color.BLACK);
				}
			}
		}
	}

	protected void fillData(int zeroOrOne, String pname, int pres, int sres) {
		
		// An empty name leaves visibility unchanged, so the blank mode keeps its INVISIBLE layout.
		if (pname.length()>0) matchResultMain.setVisibility(View.VISIBLE);

		// The three markers are reset to visible before the switch hides the extra ones. Otherwise
		// a lower set count would leave markers from an earlier call showing.
		if (zeroOrOne == 0) {
			pn0.setText(pname);
			r0.setText("" + pres);
			p0s3.setVisibility(View.VISIBLE);
			p0s2.setVisibility(View.VISIBLE);
			p0s1.setVisibility(View.VISIBLE);
			switch (sres) {
			case 1:
				p0s3.setVisibility(View.GONE);
				p0s2.setVisibility(View.GONE);
				break;
			case 2:
				p0s3.setVisibility(View.GONE);
				break;
			case 3:
				break;
			// Any count other than 1 to 3, such as 0, hides the second and third markers. The
			// first is made INVISIBLE rather than GONE, so the row keeps its width.
			default:
				p0s3.setVisibility(View.GONE);
				p0s2.setVisibility(View.GONE);
				p0s1.setVisibility(View.INVISIBLE);
				break;
			}
		} else {
			pn1.setText(pname);
			r1.setText("" + pres);
			p1s3.setVisibility(View.VISIBLE);
			p1s2.setVisibility(View.VISIBLE);
			p1s1.setVisibility(View.VISIBLE);
			switch (sres) {
			case 1:
				p1s3.setVisibility(View.GONE);
				p1s2.setVisibility(View.GONE);
				break;
			case 2:
				p1s3.setVisibility(View.GONE);
				break;
			case 3:
				break;
			default:
				p1s3.setVisibility(View.GONE);
				p1s2.setVisibility(View.GONE);
				p1s1.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	/**
	 * Metoda, która "czyści" ekran.
	 */
	protected void blankScreen() {
		matchResultMain.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		updaterHandler = null;
		if (orientationListener != null) orientationListener.disable();
		// The loop stops once the handler is cleared; the layout is then hidden.
		blankScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, including Back, is consumed here. It stops polling and closes the screen in
		// the same way as a tap.
		updaterHandler = null;
		blankScreen();
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
		finish();
		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Broadcasting CLOSE_SYSTEM_DIALOGS dismisses system overlays such as the notification
	    // shade whenever this window loses focus.
	    if (!hasFocus) {
	        Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
	        sendBroadcast(closeDialog);
	    }
	}

}
