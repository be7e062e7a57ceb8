/*
 * Builds the cells of a results grid for one league group, with players from side 1 as row headers
 * and players from side 0 as column headers. Each inner cell shows the match between its row and
 * column player as a clickable MatchComponent, or an "x" cell if no such match exists. The corner
 * cell at (-1,-1) shows the group's base name. Sizes are in unscaled units multiplied by screen
 * density and the viewScale preference. The click listener is read when a match cell is created,
 * so addMatchComponentOnClick must run before the cells are built.
 */
package pl.Bo5.view.tableAdapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.component.MatchComponent;
import pl.Bo5.model.LeagueRoundGroup;
import pl.Bo5.model.Match;

public class TeamsResults extends TemplateTableAdapter implements ITableAdapter {
    private LeagueRoundGroup leagueRoundGroup;

    private final float density;
    private final int width;
    private final int height;
    private final int fontSize;
    private float viewScale = 1;
    private View.OnClickListener matchComponentOnClick;

    public TeamsResults(Context context, LeagueRoundGroup leagueRoundGroup) {
        super(context);
        // The preference only replaces the default of 1 when it is above 1, so the scale never
        // drops below 1.
        if (B5Application.getFloatPreference("viewScale") > 1)
            this.viewScale = B5Application.getFloatPreference("viewScale");

        // viewScale is folded into density so every size gets both factors; for example, density 2
        // and scale 1.5 give 3, so the 200-unit header column becomes 600 px.
        this.density = context.getResources().getDisplayMetrics().density * viewScale;
        this.width = 190;
        this.height = 60;
        this.fontSize = (int) (20 * viewScale);

        this.leagueRoundGroup = leagueRoundGroup;
    }

    @Override
    public void addMatchComponentOnClick(View.OnClickListener matchComponentOnClick) {
        this.matchComponentOnClick = matchComponentOnClick;
    }

    @Override public int getRowCount() {
        // Integer division halves the player count, so 8 players give 4 rows and an odd count
        // drops the remainder; the column count matches, making the grid square.
        return leagueRoundGroup.getPlayersCount() / 2;
    }

    @Override public int getColumnCount() {
        return leagueRoundGroup.getPlayersCount() / 2;
    }

    @Override public int getWidth(int column) {
        final int width;
        if (column == -1) {
            width = 50 + 150;
        } else {
            // Each set adds 26 units, so a maxSet of 5 gives 60 + 130 = 190 units before density
            // scaling.
            width = 60 + leagueRoundGroup.getMaxSet() * 26;
        }
        return Math.round(width * density);
    }

    @Override public int getHeight(int row) {
        return Math.round(height * density);
    }

    @Override public View getView(int row, int column, View convertView, ViewGroup parent) {
        View retVal;
        // Only the top-left corner has both indexes at -1.
        if (row == column && row == -1) {
            retVal = getDiagonal(row,column,convertView,parent);
        } else {
            if( row==-1 || column==-1) {
                retVal = getPlayer(row,column,convertView,parent);
            } else {
                // The row player is taken from side 1 and the column player from side 0; both long
                // ids are cast to int for the lookup.
                Match match = leagueRoundGroup.getMatch((int)leagueRoundGroup.getPlayer(1,row).get_id(),(int)leagueRoundGroup.getPlayer(0,column).get_id());
                if( match!= null ) {
                    Boolean invert = false;
                    // When the row player is not the match's first player, invert tells
                    // MatchComponent to show the match from the other side.
                    if( leagueRoundGroup.getPlayer(1,row).get_id()!=match.getPlayer(0).get_id()) {
                        invert = true;
                    }
                    MatchComponent matchComponent = new MatchComponent(getContext(),match, invert, viewScale);
                    matchComponent.setOnClickListener(matchComponentOnClick);
                    retVal = matchComponent;
                } else {
                    // Here row and column are both 0 or more, so getDiagonal shows "x".
                    retVal = getDiagonal(row,column,convertView,parent);
                }
            }
        }
        return retVal;
    }

    private View getPlayer(int row, int column, View convertView, ViewGroup parent) {
        TextView tv = new TextView(getContext());

        if( row==-1 ){
            tv.setText(leagueRoundGroup.getPlayer(0,column).getFullName());
        } else {
            tv.setText(leagueRoundGroup.getPlayer(1, row).getFullName());
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(2,0,2,0);

        tv.setBackgroundResource(R.drawable.results_table_player);
        return tv;
    }

    private View getDiagonal(int row, int column, View convertView, ViewGroup parent) {
        TextView tv = new TextView(getContext());

        // Row -1 reaches this method only for the corner cell, which shows the base name.
        tv.setText(row==-1 ? leagueRoundGroup.getBase().getName() : "x");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        tv.setGravity(Gravity.CENTER);

        tv.setBackgroundResource(R.drawable.results_table_diagonal);
        return tv;
    }

    @Override public int getLayoutResource(int row, int column) {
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

    @Override public int getItemViewType(int row, int column) {
        // Only the header row (row -1) is type 0. Row-header cells in column -1 with a row of 0 or
        // more are type 1, so getLayoutResource never reaches its default branch.
        if (row < 0) return 0;
        return 1;
    }

    @Override public int getViewTypeCount() {
        return 2;
    }
}
