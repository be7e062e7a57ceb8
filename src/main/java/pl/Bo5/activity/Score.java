/*
 * Runs a referee's scoring screen for one match. onCreate loads the match, or demo data when
 * match_id is -1, and replays the current set's stored points into it. It then wires the serve
 * marks, the start and undo buttons and one point button per kind, and paints the screen with
 * printPoints, refreshServe and refreshView. Each tap goes through addPoint, which records the
 * point or hands it to the tennis counter, moves the serve, counts set and match balls in
 * countPoints, pushes the match to the presenter, and may sync or close the set. Every screen side
 * passes through getPlayerIndex, so flipping rotate needs only a repaint.
 */
package pl.Bo5.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.communication.PresenterSender;
import pl.Bo5.data.Database;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.data.ScoreDemoMode;
import pl.Bo5.data.SyncUp;
import pl.Bo5.fragment.ScoreMoreButtons;
import pl.Bo5.library.TennisAdScore;
import pl.Bo5.model.Match;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.MatchSetPoint;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Tournament;

/**
 * Referee screen: a match scored point by point. "side" is the screen side (0 left, 1 right);
 * getPlayerIndex turns it into the match player index and back.
 */
public class Score extends Activity {
	public Match match;
	public Database db;
	public TableLayout currentPointsTL;
	public TextView p1smallPoints, p2smallPoints;

	private B5Application app;
	private TennisAdScore tennis;
	private PresenterSender presenterSender;
	/**
	 * When true, screen side 0 shows player index 1. Only getPlayerIndex reads it, and only
	 * rotatePlayer flips it.
	 */
	private Boolean rotate = false;

	/**
	 * Indexed by screen side, not by player index, so refreshView maps each side through
	 * getPlayerIndex before filling them.
	 */
	private TextView[] names, sets, results;
	/**
	 * First index is the screen side; second is the serve side, 0 or 1, in the form
	 * match.serveSide stores it.
	 */
	private Button[][] serveMarks;
	private View[] pointButtons, serveLayouts;
	private TextView previousSets, matchStatus;
	private Button startMatchOrSet, pointsBack;

	/**
	 * Runs syncThread on the thread that built the activity; planNextSync uses it to delay and
	 * merge uploads.
	 */
	private Handler syncHandler = new Handler();
	private Runnable syncThread = new Runnable() {
		@Override
		public void run() {
			sync();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);

		app = (B5Application) getApplication();
		db = app.db;

		currentPointsTL = (TableLayout) findViewById(R.id.currentPointsTL);
		p1smallPoints = (TextView) findViewById(R.id.player1smallpoints);
		p2smallPoints = (TextView) findViewById(R.id.player2smallpoints);
		names = new TextView[] { (TextView) findViewById(R.id.player1name), (TextView) findViewById(R.id.player2name) };
		sets = new TextView[] { (TextView) findViewById(R.id.player1sets), (TextView) findViewById(R.id.player2sets) };
		results = new TextView[] { (TextView) findViewById(R.id.player1results), (TextView) findViewById(R.id.player2results) };
		serveMarks = new Button[][] {
				{ (Button) findViewById(R.id.p1SL), (Button) findViewById(R.id.p1SR) },
				{ (Button) findViewById(R.id.p2SL), (Button) findViewById(R.id.p2SR) } };
		serveLayouts = new View[] { findViewById(R.id.p1ServeLayout), findViewById(R.id.p2ServeLayout) };
		pointButtons = new View[] { findViewById(R.id.p1Buttons), findViewById(R.id.p2Buttons) };
		previousSets = (TextView) findViewById(R.id.previousSets);
		matchStatus = (TextView) findViewById(R.id.matchStatus);
		startMatchOrSet = (Button) findViewById(R.id.startMatchOrSet);
		pointsBack = (Button) findViewById(R.id.pointsBack);

		ActionBar actionbar = getActionBar();

		// A match_id of -1 selects demo mode. A missing extra reads as 0 and goes to the database
		// lookup.
		if (getIntent().getIntExtra("match_id", 0) == -1) {
			ScoreDemoMode.setData(getIntent().getIntExtra("discipline", 1), getIntent().getIntExtra("team", 0), this, actionbar);
		} else {
			match = db.getMatch(getIntent().getIntExtra("match_id", 0), false, getResources());
			// With no match the dialog closes the screen. The early return skips all wiring, the
			// liveScore update and the presenter sender, which is why onDestroy checks match for
			// null.
			if (match == null) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.message)
						.setMessage(R.string.score_no_players)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
				return;
			}
			// the current set's points, as the match continues from them
			for (MatchSetPoint msp : db.getMatchSetPoints(match.getBase().get_id(), match.getBase().getCurrentSet())) {
				match.addPointToStructure(msp);
			}
			// Counted after the replay, so the results include the points just added to the
			// structure.
			match.countResult();

			// A passed title wins. Otherwise the title is the tournament name plus the formatted
			// court label when the court exists, and it is left unset when the tournament is
			// missing.
			if (getIntent().getStringExtra("title") != null) {
				actionbar.setTitle(getIntent().getStringExtra("title"));
				actionbar.setSubtitle(getIntent().getStringExtra("subtitle"));
			} else {
				Tournament tournament = db.getTournament(getIntent().getIntExtra("tournament_id", 0));
				Court court = db.getCourt(match.getBase().getCourtId());
				if (tournament != null) {
					actionbar.setTitle(tournament.getName() + (court != null ? " - " + String.format(getResources().getString(R.string.court), court.getName()) : ""));
				}
				actionbar.setSubtitle(match.getSubtitle());
			}
		}

		// The small point labels are used only by the tennis advantage counter.
		if (!match.isTennisAdScore()) {
			p1smallPoints.setVisibility(View.GONE);
			p2smallPoints.setVisibility(View.GONE);
		}

		addPointButtons();

		for (int side = 0; side < 2; side++) {
			for (int serveSide = 0; serveSide < 2; serveSide++) {
				// Final copies of the loop indexes, so each listener keeps its own side and serve
				// side.
				final int s = side;
				final int ss = serveSide;
				serveMarks[side][serveSide].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setServe(s, ss);
					}
				});
			}
		}

		startMatchOrSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMatchOrSet();
			}
		});

		pointsBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The undo asks for confirmation before pointsBack changes anything.
				new AlertDialog.Builder(Score.this)
						.setMessage(R.string.are_you_sure_to_back_last_point)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pointsBack();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		});

		printPoints();
		refreshServe();
		refreshView();

		// the match first: the server thread reads it as soon as the action is "match"
		app.liveScore.setMatch(match);
		app.liveScore.setAction("match");
		// Created last, so any presenter call from setServe, addPoint or pointsBack can only come
		// from user taps after onCreate returns.
		presenterSender = new PresenterSender();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending delayed sync, so it cannot fire after the screen is gone.
		syncHandler.removeCallbacks(syncThread);
		// Clears the live score only when onCreate got past the match load, the only path on which
		// presenterSender exists.
		if (match != null) {
			app.liveScore.setAction("");
			app.liveScore.setMatch(null);
			presenterSender.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_score, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_preview:
				showResult();
				break;
			case R.id.action_buttons:
				// The result is counted before the extra buttons open, so they work on the current
				// score.
				match.countResult();
				new ScoreMoreButtons(this).show(getFragmentManager(), "");
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The mapping is its own inverse: with rotate on, 0 maps to 1 and 1 maps to 0. The same call
	 * therefore turns a side into a player index and a player index back into a side.
	 */
	public int getPlayerIndex(int side) {
		return (rotate ? 1 - side : side);
	}

	public int getDiscipline() {
		return match.getBase().getDiscipline_id();
	}

	/**
	 * Puts a row on top of the points table: serve, kind and point on the side's half. "NO" marks
	 * a point that is not a game point, so its point cell stays empty.
	 */
	public void addPointsRow(int side, String serve, String kind, String point) {
		String[] cells = { serve, kind, ("NO".equals(point) ? "" : point) };
		TableRow row = new TableRow(this);
		// The row has six cells. Side 0 fills cells 0 to 2 with serve, kind and point. Side 1
		// fills cells 3 to 5 mirrored through cells[5 - c], so cell 3 holds the point and cell 5
		// the serve, for example "", "", "", "4", kind, "S".
		for (int c = 0; c < 6; c++) {
			TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			if (side == 0 && c < 3) {
				tv.setText(cells[c]);
			}
			if (side == 1 && c > 2) {
				tv.setText(cells[5 - c]);
			}
			row.addView(tv);
		}
		// Inserted at index 0, so the newest point is on top; pointsBack removes index 0 for the
		// same reason.
		currentPointsTL.addView(row, 0);
	}

	/**
	 * Uploads what is not synced yet.
	 */
	public void sync() {
		// Both callbacks are empty, so the outcome of this upload is not acted on.
		new SyncUp(this, db, new OnSyncCompleted() {
			@Override
			public void OnSyncCompleted() {
			}
		}, new OnSyncError() {
			@Override
			public void OnSyncError(int code) {
			}
		}).execute("");
	}

	public void planNextSync() {
		// Cancel then post: calls arriving within 5 seconds keep pushing back a single pending
		// sync instead of queueing several.
		syncHandler.removeCallbacks(syncThread);
		syncHandler.postDelayed(syncThread, 5000L);
	}

	/**
	 * The server's mark for its side is highlighted: gold while the server keeps the serve, orange
	 * when the serve has just changed hands.
	 */
	public void refreshServe() {
		for (int side = 0; side < 2; side++) {
			for (int serveSide = 0; serveSide < 2; serveSide++) {
				Button b = serveMarks[side][serveSide];
				// servePlayer is 1-based, so it is compared with the player index plus one. A
				// servePlayer of 0, meaning no server chosen, highlights no mark.
				if (match.servePlayer == getPlayerIndex(side) + 1 && match.serveSide == serveSide) {
					b.setBackgroundColor(match.lostServe == 0 ? Color.rgb(255, 215, 0) : Color.rgb(255, 140, 0));
				} else {
					b.setBackgroundColor(Color.rgb(221, 221, 221));
				}
				b.setTextColor(Color.BLACK);
			}
		}
	}

	public void rotatePlayer() {
		// Only the mapping changes; the three repaints redraw the points, serve marks and scores
		// for the new sides.
		rotate = !rotate;
		printPoints();
		refreshServe();
		refreshView();
	}

	public void goToMatchList(int i) {
		setResult(i);
		finish();
	}

	public void finishMatch(final Score s) {
		// When the match cannot be finished yet, an information dialog is shown and nothing else
		// happens.
		if (!match.canFinish()) {
			new AlertDialog.Builder(s)
					.setTitle(R.string.message)
					.setMessage(R.string.can_not_finish_match)
					.setPositiveButton(R.string.ok, null)
					.show();
			return;
		}
		new AlertDialog.Builder(s)
				.setTitle(R.string.finish_match)
				.setMessage(R.string.want_finish)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the yes, the match is closed, the presenter gets the action and
						// then the match, and the upload runs. Success and failure both return to
						// the match list, with failure adding a toast.
						match.finish();
						presenterSender.sentAction("finishMatch");
						presenterSender.sentMatch(match);
						refreshView();
						new SyncUp(s, db, new OnSyncCompleted() {
							@Override
							public void OnSyncCompleted() {
								goToMatchList(0);
							}
						}, new OnSyncError() {
							@Override
							public void OnSyncError(int code) {
								Toast.makeText(s, R.string.sync_upload_error_info, Toast.LENGTH_LONG).show();
								goToMatchList(0);
							}
						}).execute("");
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * One button per kind of the discipline, on each side, labelled and tagged with the kind.
	 */
	private void addPointButtons() {
		// fills the kinds table
		MatchSetPoint.getKindId(getDiscipline(), "");
		// Codes 1 to 99 are scanned on each side; a code becomes a button only when it has a
		// label.
		for (int side = 0; side < 2; side++) {
			for (int k = 1; k < 100; k++) {
				final String kind = MatchSetPoint.getKindString(k);
				// labels repeat across disciplines: keep the codes of this discipline's block
				if (kind.length() > 0 && MatchSetPoint.getKindId(getDiscipline(), kind) == k) {
					// Final copy of the side for the click listener.
					final int s = side;
					Button b = new Button(this);
					b.setText(kind);
					b.setTag(kind);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addPoint(s, kind);
						}
					});
					((ViewGroup) pointButtons[side]).addView(b);
				}
			}
		}
	}

	private void setServe(int side, int serveSide) {
		// The screen side is converted to a player index and stored 1-based.
		match.servePlayer = getPlayerIndex(side) + 1;
		match.serveSide = serveSide;
		refreshServe();
		presenterSender.sentMatch(match);
	}

	/**
	 * Badminton: the server serves from the right court on his even score, from the left on odd.
	 */
	private void setBadmintonServeSide() {
		// Even score gives side 1 and odd gives side 0; for example 4 gives 1 and 5 gives 0. A
		// result of -1, which refreshView treats as none, gives -1 % 2 = -1 in Java, so side 0.
		match.serveSide = (match.getResults(match.servePlayer - 1, match.getBase().getCurrentSet()) % 2 == 0 ? 1 : 0);
	}

	private void startMatchOrSet() {
		// Set and match ball flags are cleared and the table is rebuilt for the set startSet
		// opened, before the presenter hears the action and then the match.
		match.startSet();
		match.setBall = 0;
		match.matchBall = 0;
		printPoints();
		presenterSender.sentAction("startSet");
		presenterSender.sentMatch(match);
		refreshView();
	}

	private void addPoint(int side, String kind) {
		// servePlayer below 1 means no server was chosen; the point is refused and nothing is
		// recorded.
		if (match.servePlayer < 1) {
			Toast.makeText(this, R.string.choose_serve_side, Toast.LENGTH_SHORT).show();
			return;
		}

		// In tennis advantage scoring the counter records the point and draws its row; the serve
		// fields are not changed here.
		if (match.isTennisAdScore()) {
			tennis.addPoint(side, kind);
		} else {
			int player = getPlayerIndex(side);
			// Clamped because a set with no points yet reports -1. Starting from 0 makes the
			// comparison after the point work on the first point too.
			int before = Math.max(match.getResults(player, match.getBase().getCurrentSet()), 0);
			// "S" marks a point won by the player who served it.
			String serve = (match.servePlayer == player + 1 ? "S" : "");
			MatchSetPoint msp = match.addPoint(player, MatchSetPoint.getKindId(getDiscipline(), kind), serve, getSecond());
			addPointsRow(side, serve, kind, String.valueOf(msp.getPoint()));
			// Only a point that raised the scorer's total moves the serve. For example, before 3
			// and getPoint 4 is counted; a kind that leaves the total at 3 keeps the serve as it
			// was.
			if (msp.getPoint() > before) {
				if (getDiscipline() == 3) {
					// table tennis: the serve changes every two points, and every point from win_point - 1 all (10:10)
					int set = match.getBase().getCurrentSet();
					int deuce = match.getRule().getWin_point() - 1;
					Boolean change = (match.getResults(0, set) + match.getResults(1, set)) % 2 == 0
							|| (match.getResults(0, set) >= deuce && match.getResults(1, set) >= deuce);
					if (change) {
						match.servePlayer = 3 - match.servePlayer;
					}
					match.lostServe = (change ? 1 : 0);
				} else if (serve.length() > 0) {
					// the rally winner serves next; the side alternates while the server keeps the serve
					match.serveSide = 1 - match.serveSide;
					match.lostServe = 0;
				} else {
					// The receiver won the rally, so the receiver takes the serve and lostServe
					// marks the handover. The serve side is left as it was except in badminton.
					match.servePlayer = player + 1;
					match.lostServe = 1;
				}
				// In badminton the serve side is always recomputed from the new server's score
				// after the cases above.
				if (getDiscipline() == 2) {
					setBadmintonServeSide();
				}
			}
			refreshServe();
		}

		// Counted before sending, so the presenter gets the updated set and match ball flags.
		int pointsToSetFinish = countPoints();
		presenterSender.sentMatch(match);
		// The spoken score is in player order, not screen order, for example "7:5".
		presenterSender.sentActionSpeak(match.getResults(0, match.getBase().getCurrentSet()) + ":" + match.getResults(1, match.getBase().getCurrentSet()), B5Application.lang);
		if (B5Application.getPreference("scoreSyncEveryPoint")) {
			sync();
		}

		// Zero points left closes the set. finishMatch then asks for confirmation only when the
		// match can end.
		if (pointsToSetFinish == 0) {
			match.finishSet();
			match.setBall = 0;
			match.matchBall = 0;
			presenterSender.sentAction("finishSet");
			presenterSender.sentMatch(match);
			if (match.canFinish()) {
				finishMatch(this);
			}
		}
		refreshView();
	}

	/**
	 * Takes back the last point of the set; with none left, the last point of the set before.
	 */
	private void pointsBack() {
		// With no point left in the current set, the previous set is reopened and the table is
		// rebuilt from its points.
		if (match.getLastPoint() == null) {
			match.backToPreviousSet();
			printPoints();
		} else {
			// a finished set is open again
			if (match.getBase().getStatus() == pl.Bo5.model.base.Match.STATUS_BETWEEN_SETS) {
				match.getBase().setStatus(pl.Bo5.model.base.Match.STATUS_DURING);
			}
			// The total before the removal shows whether the removed point was one that counted.
			int set = match.getBase().getCurrentSet();
			int before = match.getResults(0, set) + match.getResults(1, set);
			MatchSetPoint msp = match.delLastPoint();
			// Guarded because the table may be empty while the match still holds points.
			if (currentPointsTL.getChildCount() > 0) {
				currentPointsTL.removeViewAt(0);
			}
			if (match.isTennisAdScore()) {
				tennis.delLastPoint(msp);
			} else {
				// The same test as addPoint's comparison with before: only a point that changed
				// the totals moved the serve side.
				Boolean counted = match.getResults(0, set) + match.getResults(1, set) < before;
				// an "S" point was won by its server, any other by the receiver
				if (msp.getServeSide().compareTo("S") == 0) {
					// The server won that point, so its server serves again. The side toggle from
					// addPoint is undone, except in table tennis, where addPoint never toggles it.
					match.servePlayer = msp.getServePlayer();
					if (counted && getDiscipline() != 3) {
						match.serveSide = 1 - match.serveSide;
					}
				} else {
					// The receiver won that point, so the player before it was the other one;
					// serve side is not restored here.
					match.servePlayer = 3 - msp.getServePlayer();
				}
				if (counted && getDiscipline() == 2) {
					setBadmintonServeSide();
				}
				// the serve had just changed hands when the point before was served by the other player
				MatchSetPoint last = match.getLastPoint();
				match.lostServe = (last != null && (last.getServeSide().compareTo("S") == 0 ? last.getServePlayer() : 3 - last.getServePlayer()) != match.servePlayer ? 1 : 0);
				refreshServe();
			}
		}
		// Recounts the result and the ball flags. The return value is ignored, so taking a point
		// back never closes a set.
		countPoints();
		presenterSender.sentMatch(match);
		refreshView();
	}

	/**
	 * Counts the result and the set and match balls; returns the points left to the set's end.
	 */
	private int countPoints() {
		match.countResult();
		int pointsToSetFinish = match.pointsToSetFinish();
		if (match.isTennisAdScore()) {
			pointsToSetFinish = tennis.pointsToSetFinish(pointsToSetFinish);
		}
		// A set ball means exactly one point is left; the match ball decision is left to
		// isMatchPoint.
		match.setBall = (pointsToSetFinish == 1 ? 1 : 0);
		match.matchBall = (match.isMatchPoint(pointsToSetFinish) ? 1 : 0);
		return pointsToSetFinish;
	}

	/**
	 * Rebuilds the rows of the current set from the points the match holds.
	 */
	private void printPoints() {
		currentPointsTL.removeAllViews();
		if (match.isTennisAdScore()) {
			// a new counter, as printPoints only adds to the small points it holds
			tennis = new TennisAdScore(this);
			// The tennis counter draws its own rows, so the generic loop is skipped.
			tennis.printPoints();
			return;
		}
		// Ordinal numbers 1 up to the current one are replayed in order. Each ordinal belongs to
		// one player, so player 0 is tried first and then player 1. Ordinals with no point are
		// skipped. Each row goes on top, so the newest ends up first.
		for (int i = 1; i < match.getBase().getCurrentOrdinalNumber(); i++) {
			int player = 0;
			MatchSetPoint msp = match.getMatchSetPoint(player, i);
			if (msp == null) {
				player = 1;
				msp = match.getMatchSetPoint(player, i);
			}
			if (msp != null) {
				// getPlayerIndex is applied to a player index here, turning it into the screen
				// side.
				addPointsRow(getPlayerIndex(player), msp.getServeSide(), MatchSetPoint.getKindString(msp.getKind()), String.valueOf(msp.getPoint()));
			}
		}
	}

	private void refreshView() {
		match.countResult();
		int status = match.getBase().getStatus();
		int set = match.getBase().getCurrentSet();

		for (int side = 0; side < 2; side++) {
			int player = getPlayerIndex(side);
			names[side].setText(getName(player));
			// -1, meaning no result yet, is shown as 0.
			sets[side].setText("" + Math.max(match.getResult(player), 0));
			results[side].setText("" + Math.max(match.getResults(player, set), 0));
		}

		String previous = "";
		// Earlier sets are listed only where both players have a result. They are in screen order,
		// for example "11:7  9:11"; trim drops the leading spaces.
		for (int s = 1; s < set; s++) {
			if (match.getResults(0, s) > -1 && match.getResults(1, s) > -1) {
				previous += "  " + match.getResults(getPlayerIndex(0), s) + ":" + match.getResults(getPlayerIndex(1), s);
			}
		}
		previousSets.setText(previous.trim());

		if (status == pl.Bo5.model.base.Match.STATUS_DURING) {
			// A match ball takes precedence over a set ball.
			matchStatus.setText(match.matchBall > 0 ? R.string.durring_set_match_ball : (match.setBall > 0 ? R.string.durring_set_set_ball : R.string.durring_set));
		} else if (status == pl.Bo5.model.base.Match.STATUS_BETWEEN_SETS) {
			matchStatus.setText(R.string.set_finished);
		} else if (status == pl.Bo5.model.base.Match.STATUS_FINISHED) {
			matchStatus.setText(R.string.score_read_only);
		} else {
			matchStatus.setText(R.string.match_not_started);
		}

		// The start button is shown only before the match or between sets. Undo is shown during a
		// set and between sets. Point buttons are shown only during a set, and serve marks until
		// the match is finished.
		startMatchOrSet.setText(status == pl.Bo5.model.base.Match.STATUS_BETWEEN_SETS ? R.string.start_set : R.string.start_match);
		startMatchOrSet.setVisibility(status != pl.Bo5.model.base.Match.STATUS_DURING && status != pl.Bo5.model.base.Match.STATUS_FINISHED ? View.VISIBLE : View.GONE);
		pointsBack.setVisibility(status == pl.Bo5.model.base.Match.STATUS_DURING || status == pl.Bo5.model.base.Match.STATUS_BETWEEN_SETS ? View.VISIBLE : View.GONE);
		for (int side = 0; side < 2; side++) {
			pointButtons[side].setVisibility(status == pl.Bo5.model.base.Match.STATUS_DURING ? View.VISIBLE : View.GONE);
			serveLayouts[side].setVisibility(status != pl.Bo5.model.base.Match.STATUS_FINISHED ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The player's name; for doubles the members of the team with the same index.
	 */
	private String getName(int player) {
		String r = "";
		// For doubles the team's member names are joined with " / ". When none is found, the
		// single player's name is used.
		if (match.getBase().isDebel()) {
			for (int p = 0; p < match.getBase().getMaxPlayersInTeams(); p++) {
				Player pl = match.getPlayerById(match.getBase().getPlayerByTeamIndexAndIndex(player, p));
				if (pl != null) {
					r += (r.length() > 0 ? " / " : "") + pl.getFullName();
				}
			}
		}
		if (r.length() == 0) {
			r = match.getPlayer(player).getFullName();
		}
		return r;
	}

	/**
	 * Seconds since the match started, 0 before the start.
	 */
	private int getSecond() {
		if (match.getBase().getStart() == null) {
			return 0;
		}
		// Milliseconds divided by 1000. Math.max keeps a device clock behind the stored start from
		// giving a negative second.
		return (int) Math.max(0, (new Date().getTime() - match.getBase().getStart().getTime()) / 1000);
	}

	/**
	 * Shows the score to the players on the Result screen.
	 */
	private void showResult() {
		match.countResult();
		int set = match.getBase().getCurrentSet();
		// Extras are in player order with rotate fixed at 0. servePlayer becomes 0-based, and 0 is
		// used when no server was chosen.
		Intent intent = new Intent(this, Result.class);
		for (int i = 0; i < 2; i++) {
			intent.putExtra("player" + i, getName(i));
			intent.putExtra("result" + i, Math.max(match.getResults(i, set), 0));
			intent.putExtra("sets" + i, Math.max(match.getResult(i), 0));
		}
		intent.putExtra("servePlayer", Math.max(match.servePlayer - 1, 0));
		intent.putExtra("serveSide", match.serveSide);
		intent.putExtra("lostServe", match.lostServe);
		intent.putExtra("status", match.getBase().getStatus());
		intent.putExtra("rotate", 0);
		startActivity(intent);
	}
}
