/*
 * A non-cancelable dialog for editing a match's text description. It shows the current
 * description, pre-fills an entry field with a score prefix, and lets the user add entries on top
 * of the text. The match is changed only when Save is pressed, and Close discards the edits.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.Bo5.R;
import pl.Bo5.activity.Score;
import pl.Bo5.model.Match;

/**
 * Lint's ValidFragment check is suppressed for the constructor that takes the match. onCreateView
 * takes the match of its Score host, also for a dialog the framework builds again.
 */
@SuppressLint("ValidFragment")
public class MatchComment extends DialogFragment{

	private TextView commentTextView;
	private TextView addTextView;
	private Match match;
	
	public MatchComment(){
	}
	
	public MatchComment(Match match){
		this.match = match;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
		// The back key and touches outside the dialog do not close it, so Save and Close are the
		// only ways out.
		setCancelable(false);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Score has its match by now, also when the framework builds both again
        match = ((Score) getActivity()).match;
        // requestFeature must run before the dialog's window gets its content, which happens after
        // this method returns.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.TOP);
        
        View v = inflater.inflate(R.layout.fragment_comment, container, false);
        
        // The prefix is built from the match totals, with a negative total shown as 0, then the
        // scores of the current set when that set number is above 0. For example, totals -1 and 1
        // with current set 0 give "[0:1] - ".
        String result = "";
        result += "[";
        result += (match.getResult(0) > -1 ? match.getResult(0) : 0);
        result += ":";
        result += (match.getResult(1) > -1 ? match.getResult(1) : 0);
        result += "]";
        if(match.getBase().getCurrentSet() > 0){
        	result += " ";
	        result += match.getResults(0, match.getBase().getCurrentSet());
	        result += ":";
	        result += match.getResults(1, match.getBase().getCurrentSet());
        }
        result += " - ";
        
        commentTextView = (TextView)v.findViewById(R.id.matchComment);
        commentTextView.setText(match.getBase().getDesc());
        addTextView = (TextView)v.findViewById(R.id.addMatchComment);
        // append adds the prefix after any text the layout already put in the field, so the user
        // types after it.
        addTextView.append(result);
        	
        
        v.findViewById(R.id.commentAdd).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						// An empty entry is ignored. A new entry is placed above the existing
						// text, separated by a newline, so the newest entry is on top.
						if(addTextView.getText().length() > 0){
							commentTextView.setText(addTextView.getText() + "\n" + commentTextView.getText());
							addTextView.setText("");
						}
					}
				});
        
        v.findViewById(R.id.commentSave).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						match.setDescription(commentTextView.getText().toString());
						dismiss();
					}
				});
        
        v.findViewById(R.id.commentClose).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dismiss();
					}
				});

        return v;
	}
}
