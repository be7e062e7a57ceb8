/*
 * Bottom dialog of extra actions for the Score activity's current match. The actions are: rotate
 * players, open the stopwatch dialog, open a video review page full screen, plan a presenter sync,
 * go to the match list, finish the match, and edit the match comment. Each action either calls
 * into Score or opens another dialog. Most then dismiss this one, but choosing a match and a
 * successful video review leave it open. The Finish entry is hidden unless the match is running or
 * between sets and has a score.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Date;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.activity.Score;
import pl.Bo5.communication.Utils;
import pl.Bo5.model.base.Match;

@SuppressLint("ValidFragment")
public class ScoreMoreButtons extends DialogFragment{

	private Score score;
	
	public ScoreMoreButtons(){
	}
	
	public ScoreMoreButtons(Score s){
		this.score = s;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the host, also for a dialog the framework builds again
		score = (Score) getActivity();
		setHasOptionsMenu(true);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to come before the window gets its content, which happens after this
        // method returns.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        
        Window window = getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams params = window.getAttributes();
		// WindowManager.LayoutParams sizes are in pixels, so the dialog is 400 by 400 pixels
		// whatever the screen density.
		params.height = 400;
		params.width = 400;
		window.setAttributes(params);       
        
        View v = inflater.inflate(R.layout.fragment_score_more_buttons, container, false);
        
        LinearLayout rotate = (LinearLayout) v.findViewById(R.id.action_rotate);
        rotate.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						score.rotatePlayer();
			        	dismiss();
					}
        		});	      
        
        LinearLayout stoper = (LinearLayout) v.findViewById(R.id.action_stoper);
        stoper.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The stopwatch dialog is shown before this one is dismissed, using the
						// same fragment manager.
						Stoper s = new Stoper();
			        	s.show(getFragmentManager(), "");
			        	dismiss();
					}
        		});			
        
        LinearLayout video = (LinearLayout) v.findViewById(R.id.action_video);
        video.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Video review needs a saved match (id above 0), a match start time, and a
						// start time from getMatchSet(0, 1). Otherwise an alert is shown.
						if ( score.match.getBase().get_id() > 0 && score.match.getBase().getStart() != null && score.match.getMatchSet(0, 1).getStart() != null ) {	
							// The elapsed time is counted from the match start. If that start lies
							// in the future (negative difference), the start of getMatchSet(0, 1)
							// is used instead. For example, a start 90 000 ms ago sends
							// matchTime=90.
							long diffInMs = (new Date()).getTime() - score.match.getBase().getStart().getTime();
							if  ( diffInMs < 0 && score.match.getMatchSet(0, 1).getStart() != null ) {
								diffInMs = (new Date()).getTime() - score.match.getMatchSet(0, 1).getStart().getTime();
							}
							// Passing MATCH_PARENT as the width makes WebView use its full-screen,
							// non-cancelable layout. This dialog is not dismissed on this path.
							WebView wv = new WebView(B5Application.getServerUrl() + "/android/view/videoReview.php?" +
									"match_id=" + score.match.getBase().getExternal_id() + 
									"&court_id=" + score.match.getBase().getCourtId() +
									"&matchTime=" + (diffInMs / 1000),
									ViewGroup.LayoutParams.MATCH_PARENT);
						    wv.show(getFragmentManager(), "");
						} else {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(score);

							alertDialogBuilder.setTitle(R.string.message);
							alertDialogBuilder
									.setMessage(R.string.video_review_error)
									.setPositiveButton(R.string.ok, null);
							
							alertDialogBuilder.show();
							dismiss();
						}
			        	
					}
        		});	         
        
        LinearLayout presenter = (LinearLayout) v.findViewById(R.id.action_presenter);
        presenter.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						score.planNextSync();
		                 
						// The toast text comes from a format string filled with this device's IP
						// address.
						Toast.makeText(score, String.format(getResources().getString(R.string.score_presenter_error),Utils.getIPAddress(true)), Toast.LENGTH_SHORT).show();			        	
						dismiss();
					}
        		});	          
        
        LinearLayout close = (LinearLayout) v.findViewById(R.id.action_close);
        close.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			        	dismiss();
					}
        		});	 
        
        LinearLayout choose_match = (LinearLayout) v.findViewById(R.id.action_choose_match);
        choose_match.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This action does not dismiss the dialog.
						score.goToMatchList(0);
					}
        		});
        
        LinearLayout finish = (LinearLayout) v.findViewById(R.id.action_finish);
        // Because && binds tighter than ||, the test reads (not between sets and not during) or
        // (both match totals sum to 0 or less and both set-1 scores sum to 0 or less). For
        // example, a running match at 0:0 with set 1 at 0:0 hides Finish, but set 1 at 3:2 shows
        // it.
        if( score.match.getBase().getStatus() !=
        			Match.STATUS_BETWEEN_SETS &&
        	score.match.getBase().getStatus() !=
        			Match.STATUS_DURING 
        	|| (
        		score.match.getResult(0) + score.match.getResult(1) <= 0 &&
        		score.match.getResults(0,1) + score.match.getResults(1,1) <= 0 
        	)
		) {
   			finish.setVisibility(View.GONE);

        }
        
        finish.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						score.finishMatch(score);
						dismiss();
					}
        		});
        
        LinearLayout comment = (LinearLayout) v.findViewById(R.id.action_comment);
        // MatchComment takes its match from Score in onCreateView, so the match passed here only
        // matters until then.
        comment.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MatchComment mc = new MatchComment(score.match);
			        	mc.show(getFragmentManager(), "");
			        	dismiss();
					}
        		});	          

        return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
}
