/*
 * Dialog for entering or editing a match's set scores by hand. onCreateView builds one block per
 * set with a label, both players' names and a NumberSlider per player, each prefilled from the
 * match. setMatch must be called before the view is created, and setProgress before dismissal,
 * because both values are used without checks. The buttons write slider values back into the
 * match, finish it, record a walkover, clear its points or open the live Score screen. Every path
 * that changes the match ends with countResult, notifyObservers and dismiss.
 */
package pl.Bo5.view;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.activity.LeagueRound;
import pl.Bo5.activity.Score;
import pl.Bo5.component.NumberSlider;
import pl.Bo5.model.Match;
import pl.Bo5.model.Rule;

public class MatchResultAdd extends DialogFragment {
	/**
	 * Indexed [player][set] with sets counted from 0, while the match stores the same set at set +
	 * 1.
	 */
	private NumberSlider[][] numberSlider;
	private Match match;
	private final int textSize = 20;
	private ProgressDialog progress;

	public MatchResultAdd() {
		super();
		// Back presses and taps outside do not close the dialog, so it closes only through its
		// buttons.
		setCancelable(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closes the progress dialog passed to setProgress, so setProgress must have been called
		// before any dismissal.
		progress.dismiss();
		super.dismiss();
	}

	/**
	 * Rejects a set that has any score while either player's score in the previous set is still
	 * -1, and shows an alert titled with the previous set's 1-based number. For example, if index
	 * 2 holds 11:5 and index 1 has -1 for player 0, the alert names set 2 and false is returned.
	 * Index 0 is never checked, and a set with both sliders at -1 sums to -2, so it counts as
	 * empty.
	 */
	private Boolean checkValidResults(Context context) {
		for (int set = 0; set < match.getMaxSets(); set++) {
			if (set > 0 && numberSlider[0][set].getNumber() + numberSlider[1][set].getNumber() > 0) {
					if (numberSlider[0][set-1].getNumber() <= -1 || numberSlider[1][set-1].getNumber() <= -1) {
						new AlertDialog.Builder(context)
							.setTitle(String.format(getResources().getString(R.string.set), set ))
							.setMessage(R.string.no_score)
							.setNegativeButton(R.string.ok, null)
							.show();
						return false;
					}
			}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		numberSlider = new NumberSlider[2][match.getMaxSets()];

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View v = inflater.inflate(R.layout.match_result_add, container, false);
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);
		
		int max = 20;
		// rules with more than 20 winning points need a wider slider range
		if (match.getRule().getWin_point() > 20) {
			// The slider range leaves room for extended sets. For example, win_point 21 with
			// points_ahead 2 gives a maximum of 23.
			max = match.getRule().getWin_point() + match.getRule().getPoints_ahead();
		}

		for (int set = 0; set < match.getMaxSets(); set++) {
			// Copied to a final variable so each listener below refers to its own set.
			final int final_set = set;

			// first label
			TextView tv1a = new TextView(v.getContext());

			SpannableString spanString = new SpannableString(
					getResources().getString(R.string.set) + " " + (set+1));
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
			tv1a.setText(spanString);
			tv1a.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			
			// first player
			TextView tv1b = new TextView(v.getContext());
			tv1b.setText(match.getPlayer(0).getFullName());
			tv1b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

			numberSlider[0][set] = new NumberSlider(v.getContext(), max);

			// second player
			TextView tv2 = new TextView(v.getContext());
			tv2.setText(match.getPlayer(1).getFullName());
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			
			numberSlider[1][set] = new NumberSlider(v.getContext(), max);
			// The match stores set scores from index 1, hence set + 1.
			numberSlider[0][set].setNumber(match.getResults(0, set + 1));
			numberSlider[1][set].setNumber(match.getResults(1, set + 1));

			// When one player's score changes and the opponent's score is still -1, fills in the
			// score the opponent would need to win. That is win_point if the new score is at most
			// win_point - points_ahead, and otherwise the new score plus points_ahead. With 11 and
			// 2, entering 7 sets the opponent to 11, and entering 10 sets the opponent to 12.
			numberSlider[0][set].addListener(new NumberSlider.NSListener() {
				@Override
				public void onNumberChanged(int newNumber) {
					if (numberSlider[1][final_set].getNumber() == -1) {
						if (newNumber <= (match.getRule().getWin_point() - match.getRule().getPoints_ahead())) {
							numberSlider[1][final_set].setNumber(match.getRule().getWin_point());
						} else {
							numberSlider[1][final_set].setNumber(match.getRule().getPoints_ahead() + newNumber);
						}
					}
				}
			});
			// Same rule as above, applied when the second player's score changes.
			numberSlider[1][set].addListener(new NumberSlider.NSListener() {
				@Override
				public void onNumberChanged(int newNumber) {
					if (numberSlider[0][final_set].getNumber() == -1) {
						if (newNumber <= (match.getRule().getWin_point() - match.getRule().getPoints_ahead())) {
							numberSlider[0][final_set].setNumber(match.getRule().getWin_point());
						} else {
							numberSlider[0][final_set].setNumber(match.getRule().getPoints_ahead() + newNumber);
						}
					}
				}
			});

			// add elements to the linearLayout (instead of XML)
			linearLayout.addView(tv1a);
			linearLayout.addView(tv1b);
			linearLayout.addView(numberSlider[0][set]);
			linearLayout.addView(tv2);
			linearLayout.addView(numberSlider[1][set]);
			
			// Converting with pixel units returns the value unchanged, so the scroll area is 425 ×
			// density pixels tall, for example 850 at density 2. The same height is set again on
			// every pass through the loop.
			float heightDP = (425 * getResources().getDisplayMetrics().density);
	        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, heightDP, getResources().getDisplayMetrics());
			ScrollView ScrollView1 = (ScrollView) v.findViewById(R.id.scrollView1);
			ScrollView1.setLayoutParams(new LinearLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, height));
		}

		// Saves every set, including those still at -1, then recounts without finishing the match.
		Button button = (Button) v.findViewById(R.id.doFullSync);
		button.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_set_as, 0, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValidResults(v.getContext())) {
					for (int set = 0; set < match.getMaxSets(); set++) {
							match.setResults(0, set + 1, numberSlider[0][set].getNumber());
							match.setResults(1, set + 1, numberSlider[1][set].getNumber());
					}
					match.countResult();
					match.notifyObservers();
					dismiss();
				}
			}
		});
		
		// Saves only sets whose two scores sum to more than 0 and moves the current set to the
		// last such set. It then finishes the match only if canFinish allows it; otherwise an
		// alert is shown, and the scores already written stay in the match.
		Button button2 = (Button) v.findViewById(R.id.close);
		button2.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_save, 0, 0, 0);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValidResults(v.getContext())) {
					for (int set = 0; set < match.getMaxSets(); set++) {
						if (numberSlider[0][set].getNumber() + numberSlider[1][set].getNumber() > 0) {
							match.setResults(0, set + 1,numberSlider[0][set].getNumber());
							match.setResults(1, set + 1, numberSlider[1][set].getNumber());
							// Ends at the highest saved set number. For example, scores entered in
							// slider indexes 0 and 1 leave the current set at 2.
							match.getBase().setCurrentSet(set + 1);
						}
					}
					if (match.canFinish()) {
						match.getBase().setStatus(pl.Bo5.model.base.Match.STATUS_FINISHED);
						match.countResult();
						match.finish();
						match.notifyObservers();
						dismiss();
					} else {
						new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.finish_match)
						.setMessage(R.string.can_not_finish_match)
						.setNegativeButton(R.string.ok, null)
						.show();
					}
				}
			}
		});
		
		// Closes the dialog without writing anything to the match.
		Button button3 = (Button) v.findViewById(R.id.startMatchOrSet);
		button3.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_revert, 0, 0, 0);
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Walkover: the positive button shows player 1's name and the negative button player 0's,
		// and the index of whichever name is tapped is passed to setWalkover.
		Button button4 = (Button) v.findViewById(R.id.sendLog);
		button4.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_myplaces, 0, 0, 0);
		button4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.walkover)
				.setMessage(R.string.walkover_who_lost)
				.setPositiveButton(match.getPlayer(1).getFullName(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						match.setWalkover(1);
						match.countResult();
						match.notifyObservers();
						dismiss();
					}
				})
				.setNegativeButton(match.getPlayer(0).getFullName(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						match.setWalkover(0);
						match.countResult();
						match.notifyObservers();
						dismiss();
					}
				})
				.show();
			}
		});
		
		// Clears all points and recounts only after the user confirms; choosing no just closes the
		// confirmation.
		Button button5 = (Button) v.findViewById(R.id.delete);
		button5.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_delete, 0, 0, 0);
		button5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.remove_score)
				.setMessage(R.string.remove_score_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						match.clearPoints();
						match.countResult();
						match.notifyObservers();
						dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});

		// The Score button appears only when the leagueScore preference is on and the match is not
		// finished.
		Button score = (Button) v.findViewById(R.id.score);
		if (!B5Application.getPreference("leagueScore")) {
			score.setVisibility(View.GONE);
		} else {
			if (match.getBase().getStatus() != pl.Bo5.model.base.Match.STATUS_FINISHED) {
				score.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_view, 0, 0, 0);
				// The host activity must be a LeagueRound. The match is handed to it before Score
				// starts, and Score receives the match's local id plus a title and subtitle built
				// from the action bar, the selected tab and the rule text.
				score.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((LeagueRound) getActivity()).setMatch(match);
						Intent intent = new Intent(getActivity(), Score.class);
						intent.putExtra("match_id", match.getBase().get_id());
						String title = ((LeagueRound) getActivity()).getActionBar().getTitle() + " - " + ((LeagueRound) getActivity()).getActionBar().getSubtitle();
						intent.putExtra("title", title);
						String subtitle = ((LeagueRound) getActivity()).getActionBar().getSelectedTab().getText() + " - " + Rule.getText(match.getRule());
						intent.putExtra("subtitle", subtitle);
						startActivityForResult(intent, 15);
						dismiss();
					}
				});
			} else {
				score.setVisibility(View.GONE);
			}
		}

		return v;
	}

	/**
	 * Must be called before the view is created, because onCreateView reads the match right away.
	 */
	public void setMatch(Match match) {
		this.match = match;
	}

	public void setProgress(ProgressDialog progress) {
		this.progress = progress;
	}

}
