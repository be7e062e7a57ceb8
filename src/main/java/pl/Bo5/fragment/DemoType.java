/*
 * Offers a grid of demo match types and opens the Score activity for the picked one with no stored
 * match behind it. Each item calls runDemo with a discipline code and a team value; squash,
 * badminton, ping-pong and racetlon items pass 0 for single and 1 for double. Tennis items first
 * call showTennisScoreTypes, which records single or double in tennisTeam and changes which part
 * of the layout is visible, and the score-type items then add their own offset to it. The inflated
 * view is kept in a field so that method can reach the layout after onCreateView.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import pl.Bo5.R;
import pl.Bo5.activity.Score;

/**
 * Suppresses the lint check on the constructor. The context is the host, taken again in onCreate
 * for a dialog the framework builds again through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class DemoType extends DialogFragment {
    Context context;
    View v;
    /**
     * Offset for the tennis team value: 0 for singles, 10 once doubles is chosen.
     */
    int tennisTeam = 0;

    public DemoType() {
    }

    public DemoType(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setHasOptionsMenu(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The window is fixed at 700 by 225 pixels.
        layoutParams.height = 225;
        layoutParams.width = 700;
        window.setAttributes(layoutParams);
        v = inflater.inflate(R.layout.fragment_demo_type, container, false);
        LinearLayout b;
        b = (LinearLayout) v.findViewById(R.id.action_ad_score);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tennis team value is tennisTeam plus 0, 3 or 5 for the ad, no-ad and junior
                // items, so singles give 0, 3 or 5 and doubles 10, 13 or 15.
                runDemo(4, tennisTeam + 0);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_noad_score);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(4, tennisTeam + 3);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_junior_score);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(4, tennisTeam + 5);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_single_squash);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discipline codes used here: 1 squash, 2 badminton, 3 ping-pong, 4 tennis, 5
                // racetlon, as paired with the item ids.
                runDemo(1, 0);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_single_badminton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(2, 0);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_single_pingpong);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(3, 0);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_single_tenis);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTennisScoreTypes(0);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_single_racetlon);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(5, 0);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_double_squash);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(1, 1);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_double_badminton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(2, 1);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_double_pingpong);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(3, 1);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_double_tenis);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTennisScoreTypes(1);
            }
        });
        b = (LinearLayout) v.findViewById(R.id.action_double_racetlon);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDemo(5, 1);
            }
        });
        return v;
    }

    /**
     * Only team 1 changes tennisTeam; a call with 0 leaves whatever value it already holds.
     * Afterwards, of the root's first three children only the first stays visible.
     */
    private void showTennisScoreTypes(int team) {
        if (team == 1) {
            tennisTeam = 10;
        }
        LinearLayout fCC = (LinearLayout) v.findViewById(R.id.fragmentCCRoot);
        fCC.getChildAt(0).setVisibility(View.VISIBLE);
        fCC.getChildAt(1).setVisibility(View.GONE);
        fCC.getChildAt(2).setVisibility(View.GONE);
    }

    /**
     * Both ids are -1, so Score gets a discipline and team but no stored match or tournament. The
     * activity is started before dismiss so the fragment still has a host when
     * startActivityForResult runs; the request code is 15.
     */
    private void runDemo(int discipline, int team) {

        Intent intent = new Intent(context, Score.class);
        intent.putExtra("match_id", -1);
        intent.putExtra("tournament_id", -1);
        intent.putExtra("discipline", discipline);
        intent.putExtra("team", team);
        startActivityForResult(intent, 15);
        dismiss();
    }
}
