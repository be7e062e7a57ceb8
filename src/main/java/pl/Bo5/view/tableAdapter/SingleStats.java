/*
 * Feeds a fixed-header table with the standings of one league group. There is one row per player,
 * named in column -1, and four stat columns: place, matches won, sets and points. The header row
 * uses fixed Polish labels, and the sets and points headers are split into a title over two
 * sub-labels. The corner shows the base name. Stat values come from getPlayerStats by player id,
 * and a sentinel of -100 or less is shown blank. Pixel sizes are dp values times the screen
 * density times the viewScale preference, which is used only when above 1.
 */
package pl.Bo5.view.tableAdapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.model.LeagueRoundGroup;

public class SingleStats extends TemplateTableAdapter {
    private LeagueRoundGroup leagueRoundGroup;
    private final float density;
    private final int width, height, textSize;

    public SingleStats(Context context, LeagueRoundGroup leagueRoundGroup) {
        super(context);
        float viewScale = 1;
        if(B5Application.getFloatPreference("viewScale") > 1)viewScale = B5Application.getFloatPreference("viewScale");
        // viewScale is local here; only its effect on density and textSize is kept. Example:
        // density 3 with no scale preference gives 60 dp rows of 180 px.
        density = context.getResources().getDisplayMetrics().density * viewScale;
        width = 190;
        height = 60;
        textSize = (int) (20 * viewScale);
        this.leagueRoundGroup = leagueRoundGroup;
    }

    @Override
    public int getRowCount() {
        return leagueRoundGroup.getPlayersCount();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public int getWidth(int column) {
        // Column -1 (player names) is 261 dp and each of the four stat columns is 190 dp, both
        // multiplied by density.
        int width = this.width;
        if(column == -1)
            width = 261;
        return Math.round(width * density);
    }

    @Override
    public int getHeight(int row) {
        // Both branches give the same value, so the header row and every player row are 60 dp
        // high.
        return (row == -1)?Math.round(height * density):Math.round(height * density);
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        View view = null;
        // Order matters: the corner is tested first, then the name column, then the header row.
        // Because of this, getPlayer never sees row -1 and getHeader never sees column -1.
        if(row == column && column == -1){
            view = getDiagonal(row, column, convertView, parent);
        }else{
            if(column == -1){
                view = getPlayer(row, column, convertView, parent);
            }else{
                if(row == -1){
                    view = getHeader(column, convertView, parent);
                }else{
                    view = getResult(row, column, convertView, parent);
                }

            }
        }
        return view;
    }

    /**
     * Common base for every text cell: the given text at textSize dip, centred, with 2 px side
     * padding. Callers add backgrounds and sizes.
     */
    private TextView prepareTextView(String d){
        TextView textView = new TextView(getContext());
        textView.setText(d);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(2,0,2,0);
        return textView;
    }

    /**
     * Header cell for the sets and points columns. The title spans both cells of the upper row,
     * and the two lower labels are 100 dp wide each. These widths match the two 100 dp parts of
     * the cell built by prepare3VerticalTextViews.
     */
    private View prepare3TextViews(String textColumn2, String textColumn3, String textColumn4){
        TableLayout resultTable = new TableLayout(getContext());
        resultTable.setGravity(Gravity.CENTER);
        TableRow resultPoints = new TableRow(getContext());
        TableRow resultStatus = new TableRow(getContext());

        TextView pointsTextView = prepareTextView(textColumn2);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = 2;
        resultPoints.addView(pointsTextView, params);

        pointsTextView = prepareTextView(textColumn3);
        pointsTextView.setWidth((int) (100 * density));
        resultStatus.addView(pointsTextView);

        pointsTextView = prepareTextView(textColumn4);
        pointsTextView.setWidth((int) (100 * density));
        resultStatus.addView(pointsTextView);

        resultTable.addView(resultPoints);
        resultTable.addView(resultStatus);

        resultTable.setBackgroundResource(R.drawable.results_table_player);
        return resultTable;
    }

    /**
     * Value cell for sets or points. It is a LinearLayout, horizontal by default, with a two-row
     * table on the left and the third text on the right at full row height. The table shows the
     * won count above the lost count. Those two 30 dp rows add up to the 60 dp row height.
     */
    private View prepare3VerticalTextViews(String textColumn1, String textColumn2, String textColumn3){
        LinearLayout resultTable = new LinearLayout(getContext());
        TableLayout resultTable1 = new TableLayout(getContext());
        resultTable1.setGravity(Gravity.CENTER);
        TableRow resultPoints = new TableRow(getContext());
        TableRow resultStatus = new TableRow(getContext());

        // This cell sets no width; the table gives its column the 100 dp of the cell below it.
        TextView pointsTextView = prepareTextView(textColumn1);
        pointsTextView.setHeight((int) (30 * density));
        pointsTextView.setBackgroundResource(R.drawable.match_cell);
        resultPoints.addView(pointsTextView);

        pointsTextView = prepareTextView(textColumn2);
        pointsTextView.setHeight((int) (30 * density));
        pointsTextView.setWidth((int) (100 * density));
        pointsTextView.setBackgroundResource(R.drawable.match_cell);
        resultStatus.addView(pointsTextView);

        resultTable1.addView(resultPoints);
        resultTable1.addView(resultStatus);

        resultTable.addView(resultTable1);

        pointsTextView = prepareTextView(textColumn3);
        pointsTextView.setHeight((int) (height * density));
        pointsTextView.setWidth((int) (100 * density));
        pointsTextView.setBackgroundResource(R.drawable.match_cell);
        resultTable.addView(pointsTextView);

        return resultTable;
    }

    /**
     * The player id comes from the row's player and is used for every getPlayerStats call below.
     * The stats object is fetched again for each field read.
     */
    private View getResult(int row, int column, View convertView, ViewGroup parent) {
        View view = null;
        int playerId = (int) leagueRoundGroup.getPlayer(row).get_id();
        switch (column){
            case 0:
                // A matchWon of -100 or less blanks the cell; otherwise the place is shown. The
                // trailing +"" turns either branch of the mixed int/String ternary into a String.
                view = prepareTextView((leagueRoundGroup.getPlayerStats(playerId).matchWon>-100 ? leagueRoundGroup.getPlayerStats(playerId).place : "")+"");
                view.setBackgroundResource(R.drawable.match_cell);
                break;
            case 1:
                view = prepareTextView((leagueRoundGroup.getPlayerStats(playerId).matchWon>-100 ? leagueRoundGroup.getPlayerStats(playerId).matchWon : "")+"");
                view.setBackgroundResource(R.drawable.match_cell);
                break;
            case 2:
                // Example: setsWon 7 and setsLost 4 show 7 over 4, with 3 beside them. A setsWon
                // of -100 or less gives three empty texts, which keeps the cell layout.
                if(leagueRoundGroup.getPlayerStats(playerId).setsWon>-100)
                    view = prepare3VerticalTextViews(leagueRoundGroup.getPlayerStats(playerId).setsWon+"", leagueRoundGroup.getPlayerStats(playerId).setsLost+"", (leagueRoundGroup.getPlayerStats(playerId).setsWon-leagueRoundGroup.getPlayerStats(playerId).setsLost)+"");
                else
                    view = prepare3VerticalTextViews("", "", "");
                break;
            case 3:
                // Points won, points lost and their difference are shown; the choice to blank them
                // uses the same setsWon test as column 2.
                if(leagueRoundGroup.getPlayerStats(playerId).setsWon>-100)
                    view = prepare3VerticalTextViews(leagueRoundGroup.getPlayerStats(playerId).pointsWon+"", leagueRoundGroup.getPlayerStats(playerId).pointsLost+"", (leagueRoundGroup.getPlayerStats(playerId).pointsWon-leagueRoundGroup.getPlayerStats(playerId).pointsLost)+"");
                else
                    view = prepare3VerticalTextViews("", "", "");
                break;
        }
        return view;
    }

    /**
     * Header labels are fixed strings, not resources. Columns 0 and 1 are single texts, while 2
     * and 3 use the split header.
     */
    private View getHeader(int column, View convertView, ViewGroup parent) {
        View view = null;
        switch (column){
            case 0:
                view = prepareTextView("MIEJSCE");
                view.setBackgroundResource(R.drawable.results_table_player);
                break;
            case 1:
                view = prepareTextView("Wygrane mecze");
                view.setBackgroundResource(R.drawable.results_table_player);
                break;
            case 2:
                view = prepare3TextViews("sety", "z/s", "z-s");
                break;
            case 3:
                view = prepare3TextViews("ma\u0142e punkty", "z/s", "z-s");
                break;
        }
        return view;
    }

    private View getPlayer(int row, int column, View convertView, ViewGroup parent) {
        // getView only calls this for column -1 with row 0 or more, so the row picks the player.
        View view = prepareTextView(leagueRoundGroup.getPlayer(row==-1?column:row).getFullName());
        view.setBackgroundResource(R.drawable.results_table_player);
        return view;
    }

    private View getDiagonal(int row, int column, View convertView, ViewGroup parent) {
        TextView view = new TextView(getContext());
        // getView only calls this for the corner, which shows the base name without courts.
        if(row == column && row == -1)
            view.setText(leagueRoundGroup.getBase().getName());
        else
            view.setText("x");
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.results_table_diagonal);
        return view;
    }

    @Override
    public int getLayoutResource(int row, int column) {
        final int layoutResource;
        switch (getItemViewType(row, column)) {
            case 0:
                layoutResource = R.layout.item_table1_header;
                break;
            case 1:
                layoutResource = R.layout.item_table1;
                break;
            default:
                throw new RuntimeException("wtf?");
        }
        return layoutResource;
    }

    @Override
    public int getItemViewType(int row, int column) {
        // Type 0 for the header row and 1 otherwise; getLayoutResource turns the two types into
        // layouts and throws on any other.
        return row < 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
