/*
 * Lets the user pick one of a tournament's courts for a match, then saves the choice and starts
 * the activity carried by the stored intent. The constructor packs only ids and the intent into
 * arguments; onCreate reloads the tournament and match from the application database, and
 * onCreateView lays the courts out as a grid of square buttons in rows. A click writes the court
 * onto the match in a database transaction, dismisses the dialog and hands the intent to the host
 * activity with request code 15.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.Database;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.Match;
import pl.Bo5.model.base.Tournament;

/**
 * Suppresses the lint check on the constructor. It keeps the tournament and match ids and the
 * intent in the arguments, so the framework can build the dialog again through the no-argument
 * constructor.
 */
@SuppressLint("ValidFragment")
public class ChooseCourt extends DialogFragment {

    Database db;
    Tournament tournament;
    Match match;
    Intent intent;

    public ChooseCourt() {
    }

    /**
     * The db argument is not kept, and tournament and match serve only for their ids; the fields
     * stay empty until onCreate reloads them.
     */
    public ChooseCourt(Database db, Tournament tournament, Match match, Intent intent) {
        Bundle arguments = new Bundle();
        arguments.putInt("tournament_id", tournament.get_id());
        arguments.putInt("match_id", match.get_id());
        arguments.putParcelable("intent", intent);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = ((B5Application) getActivity().getApplication()).db;
        tournament = db.getTournament(getArguments().getInt("tournament_id"));
        match = db.getBaseMatch(getArguments().getInt("match_id"));
        intent = getArguments().getParcelable("intent");
        setHasOptionsMenu(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Only the width is set, to 400 pixels; the height follows the content.
        layoutParams.width = 400;
        window.setAttributes(layoutParams);
        View v = inflater.inflate(R.layout.fragment_choose_court, container, false);
        LinearLayout lL = (LinearLayout) v.findViewById(R.id.fragmentCCRoot);
        List<Court> courts = db.getTournamentCourts(tournament.get_id());

        LinearLayout newLL = null;
        int i = 0;
        float scale = getResources().getDisplayMetrics().density;
        // Button side is 125 density-independent units turned into pixels, e.g. 250 px at density
        // 2.0; the 5 px margins are not scaled.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (125 * scale), (int) (125 * scale));
        lp.setMargins(5, 5, 5, 5);
        // With no courts the inflated layout is returned without any buttons.
        if (courts.size() <= 0) {
            return v;
        }
        // Courts per row grow with the count: up to 6 gives 3, 7 to 9 gives 4, more than 9 gives 5
        // with 100-unit buttons, so 11 courts make rows of 5, 5 and 1.
        int inRow = 3;
        if (courts.size() > 9) {
            inRow = 5;
            lp = new LinearLayout.LayoutParams((int) (100 * scale), (int) (100 * scale));
            lp.setMargins(5, 5, 5, 5);
        } else if (courts.size() > 6) {
            inRow = 4;
        }
        List<Button> btns = new ArrayList<Button>();
        for (final Court c : courts) {
            // A new row starts at every multiple of inRow; the finished row is added to the root
            // just before it is replaced, and the last row after the loop.
            if (i % inRow == 0) {
                if (i > 0) {
                    lL.addView(newLL);
                }
                newLL = new LinearLayout(inflater.getContext());
                newLL.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            i++;
            final Button b = new Button(inflater.getContext());
            b.setText(String.format(getResources().getString(R.string.court), c.getName()));
            b.setBackgroundResource(R.drawable.score_button_main);
            b.setTextColor(Color.WHITE);
            btns.add(b);
            b.setTextSize(25);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Court id and external id go onto the match and are written inside a
                    // transaction before the dialog closes.
                    match.setCourtId(c.get_id());
                    match.setCourtExternalId(c.getExternal_id());
                    db.beginTransaction();
                    db.matchAoU(match, 0);
                    db.commit();
                    dismiss();
                    // The activity takes the result: this fragment is being removed.
                    getActivity().startActivityForResult(intent, 15);
                }
            });
            newLL.addView(b, lp);
        }
        if (i > 0) {
            lL.addView(newLL);
        }

        return v;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
