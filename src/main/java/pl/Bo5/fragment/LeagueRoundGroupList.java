/*
 * Builds a scrolling vertical column of buttons, one for each group of the host activity's current
 * league round, as returned by the host's database for that round's id. The host must be a
 * pl.Bo5.activity.LeagueRound whose leagueRound and db are set before this view is built. Tapping
 * a button asks the host to switch tabs, offset by one: the first group in the returned list opens
 * tab 1, the second opens tab 2, and so on.
 */
package pl.Bo5.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import pl.Bo5.R;
import pl.Bo5.model.base.LeagueRound;
import pl.Bo5.model.base.LeagueRoundGroup;

public class LeagueRoundGroupList extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LeagueRound leagueRound = ((pl.Bo5.activity.LeagueRound)getActivity()).leagueRound;
						
		ScrollView sv = new ScrollView(inflater.getContext());
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setScrollContainer(true);
		
		int tab = 0;
		// The list order sets the tab mapping, so a change in how getLeagueRoundGroups sorts its
		// result changes which tab each button opens.
		List<LeagueRoundGroup> leagueRoundGroups = ((pl.Bo5.activity.LeagueRound)getActivity()).db.getLeagueRoundGroups(leagueRound.get_id(), true);
		for(LeagueRoundGroup lrg : leagueRoundGroups ){
			Button button = new Button(inflater.getContext());
			// Group names go through Html.fromHtml, so markup in a name is rendered, not shown as
			// text.
			button.setText(Html.fromHtml(lrg.getName()));
			button.setBackgroundResource(R.drawable.score_button_main);
			button.setTextColor(Color.WHITE);
			button.setTextSize(25);
			button.setPadding(0, 15, 0, 15);
			// The counter is copied into a final local because the anonymous listener can only
			// capture a final value, and each button needs its own index.
			final int index = tab; tab++;
			button.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
		        	((pl.Bo5.activity.LeagueRound)getActivity()).changeTab(index+1);
		        }
		    });
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(30, 20, 30, 0);
			layout.addView(button, layoutParams);
			
		}
		sv.addView(layout);		
		
		return sv;
	}
	
	public void setStats(){}
	public void setResults(int refresh){}
	
}
