/*
 * Shows one Match's score as a horizontal row: two large cells for each side's overall result,
 * then a two-row table with one cell per possible set. init builds every view from match and
 * viewScale, so a constructor must set both before calling it. init then runs fill once and
 * registers a listener on the match, so each later change to the model calls fill again. invert
 * only changes where fill writes each side's numbers, not how the views are built.
 */
package pl.Bo5.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import pl.Bo5.R;
import pl.Bo5.model.Match;
import pl.Bo5.model.SimpleObservable;

public class MatchComponent extends LinearLayout {
    public Match match;
    private float viewScale;
    private Context context;

    private TextView[] matchResult;
    private TextView[][] results;

    private Boolean invert = false;

    private int textSize, textSizeBig;

    public MatchComponent(Context ctx,AttributeSet attrs) {
        super(ctx);
        context = ctx;

        Throwable t = new Throwable("Not implemented!");

        init();
    }

    public MatchComponent(Context ctx,Match m,Boolean iv) {
        super(ctx);
        context = ctx;
        match = m;
        invert = iv;
        // Scale 1 times screen density, so on a density of 2.0 viewScale is 2.0 and init makes
        // textSizeBig 40.
        viewScale = 1.0f*ctx.getResources().getDisplayMetrics().density;

        init();
    }

    public MatchComponent(Context ctx,Match m,Boolean iv,Float scale) {
        super(ctx);
        context = ctx;
        match = m;
        invert = iv;
        // The caller's scale is multiplied by density; for example, 0.5 on a density of 3.0 gives
        // a viewScale of 1.5.
        viewScale = scale*ctx.getResources().getDisplayMetrics().density;

        init();
    }

    /**
     * Copies each side's overall result and per-set scores into the text views, writing an empty
     * string for any value below zero. a is the cell index that receives side 0 and b the index
     * that receives side 1.
     */
    private void fill() {
        int a = 0;
        int b = 1;
        // When inverted, side 0's numbers go to the second overall cell and to the bottom table
        // row.
        if(invert) {
            a = 1;
            b = 0;
        }


        int result = match.getResult(0);
        if(result > -1) {
            matchResult[a].setText(String.valueOf(result));
        }
        else
        {
            matchResult[a].setText("");
        }

        result = match.getResult(1);
        if(result > -1) {
            matchResult[b].setText(String.valueOf(result));
        }
        else
        {
            matchResult[b].setText("");
        }

        // Sets are read by number starting at 1, so cell i shows set i+1. The loop bound is
        // getMaxSets, which also sized the results arrays in init.
        for(int i = 0;i < match.getMaxSets();i++) {
            int r1 = match.getResults(0,i+1);
            int r2 = match.getResults(1,i+1);

            if(r1 > -1) {
                results[a][i].setText(String.valueOf(r1));
            }
            else
            {
                results[a][i].setText("");
            }

            if(r2 > -1) {
                results[b][i].setText(String.valueOf(r2));
            }
            else
            {
                results[b][i].setText("");
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    private void init() {

        // Sizes are already multiplied by density and then applied in dip units. With viewScale
        // 2.0, for example, the big text gets 40 and set cells get 28.
        textSizeBig = (int) (20*viewScale);
        textSize = (int) (14*viewScale);

        // Shared by both overall cells: width wraps the content and height fills the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        setBackgroundResource(R.drawable.match_cell);

        matchResult = new TextView[2];

        matchResult[0] = new TextView(context);
        matchResult[0].setGravity(Gravity.CENTER);
        matchResult[0].setWidth((int) (30*viewScale));
        matchResult[0].setLayoutParams(params);
        matchResult[0].setBackgroundResource(R.drawable.result_match_cell);
        matchResult[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBig);

        matchResult[1] = new TextView(context);
        matchResult[1].setGravity(Gravity.CENTER);
        matchResult[1].setWidth((int) (30*viewScale));
        matchResult[1].setLayoutParams(params);
        matchResult[1].setBackgroundResource(R.drawable.result_match_cell);
        matchResult[1].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBig);

        addView(matchResult[0]);
        addView(matchResult[1]);

        TableLayout resultTable = new TableLayout(context);

        // One column per possible set; index 0 is the top row and index 1 the bottom row.
        results = new TextView[2][match.getMaxSets()];

        TableRow player1 = new TableRow(context);
        TableRow player2 = new TableRow(context);

        player1.setGravity(Gravity.CENTER);
        player2.setGravity(Gravity.CENTER);

        for(int i = 0;i < match.getMaxSets();i++) {
            results[0][i] = new TextView(context);
            results[0][i].setGravity(Gravity.CENTER);
            results[0][i].setWidth((int) (27*viewScale));
            results[0][i].setHeight((int) (30*viewScale));
            results[1][i] = new TextView(context);
            results[1][i].setGravity(Gravity.CENTER);
            results[1][i].setWidth((int) (27*viewScale));
            results[1][i].setHeight((int) (30*viewScale));

            results[0][i].setBackgroundResource(R.drawable.result_match_cell);
            results[1][i].setBackgroundResource(R.drawable.result_match_cell);

            results[0][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            results[1][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            // player1 always holds row 0 cells; which side they show is decided only by invert in
            // fill.
            player1.addView(results[0][i]);
            player2.addView(results[1][i]);
        }

        resultTable.addView(player1);
        resultTable.addView(player2);

        addView(resultTable);

        // Filled once before the listener is attached, so the first render does not wait for a
        // model change.
        fill();

        match.addListener(new SimpleObservable.OnChangeListener() {
            @Override
            public void onChange(Object model) {
                // The listener replaces match with the object it was notified about before
                // refilling.
                match = (Match) model;
                fill();
            }
        });
    }
}
