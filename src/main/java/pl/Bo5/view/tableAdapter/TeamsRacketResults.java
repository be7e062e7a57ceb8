/*
 * Feeds a fixed-header table with a meeting of two teams. Column -1 lists team 0's players, column
 * 1 lists team 1's, and column 0 holds the match between the two players of each row. The header
 * row shows team 0's name, " vs " and team 1's name. After the player rows come three totals rows
 * for matches, sets and points won. Their value cells read team stats and stay current through
 * listeners registered on the league group and tracked in totalsListeners. Sizes are dp values
 * scaled by screen density and the viewScale preference.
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
import pl.Bo5.model.SimpleObservable;

public class TeamsRacketResults extends TemplateTableAdapter implements ITableAdapter {
    private final int width, textSize;
    private final int height;
    private LeagueRoundGroup leagueRoundGroup;
    private final float density;
    private View.OnClickListener matchComponentOnClick;
    /**
     * Passed to each MatchComponent and folded into density; only preference values above 1
     * replace it.
     */
    private float viewScale = 1f;
    // The listener of each totals cell now shown, by row (matches, sets, points) and team
    private final SimpleObservable.OnChangeListener[][] totalsListeners = new SimpleObservable.OnChangeListener[3][2];

    public TeamsRacketResults(Context context, LeagueRoundGroup leagueRoundGroup) {
        super(context);
        if(B5Application.getFloatPreference("viewScale") > 1)viewScale = B5Application.getFloatPreference("viewScale");
        density = context.getResources().getDisplayMetrics().density * viewScale;
        width = 190;
        height = 60;
        textSize = (int) (20 * viewScale);
        this.leagueRoundGroup = leagueRoundGroup;
    }

    @Override
    public void addMatchComponentOnClick(View.OnClickListener listener) {
        matchComponentOnClick = listener;
    }

    @Override
    public int getRowCount() {
        // Half the player count gives one row per pair, plus three totals rows. For example, 8
        // players give pair rows 0 to 3 and totals rows 4 to 6.
        return leagueRoundGroup.getPlayersCount()/2+3;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getWidth(int column) {
        int width = this.width;
        // Column 0 (matches) grows 26 dp per set on top of 60, so 5 sets give 190 dp. The name
        // columns -1 and 1 are 416 dp.
        if(column == 0)
            width = 60 + leagueRoundGroup.getMaxSet()*26;
        else
            width = 416;
        return Math.round(width * density);
    }

    @Override
    public int getHeight(int row) {
        // Totals rows are eleven twelfths of the normal height. At density 2, the 120 px row
        // becomes 110 px.
        return row>=(getRowCount()-3)?Math.round((height * density)/12*11):Math.round(height * density);
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        View view = null;
        // Header row: column 0 shows " vs " between the two team names, and a missing team shows
        // an empty name.
        if(column == 0 && row == -1){
            view = new TextView(getContext());
            ((TextView)view).setGravity(Gravity.CENTER);
            view.setPadding(2,0,2,0);
            view.setBackgroundResource(R.drawable.results_table_player);
            ((TextView)view).setText(" vs ");
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }else{
            if(column == -1 && row == -1){
                view = getDiagonal(leagueRoundGroup.getTeam(0)!=null?leagueRoundGroup.getTeam(0).getName():"", convertView, parent);
            }else{
                if(column == 1 && row == -1){
                    view = getDiagonal(leagueRoundGroup.getTeam(1)!=null?leagueRoundGroup.getTeam(1).getName():"", convertView, parent);
                }else {
                    // Totals value cells sit in the two name columns. Index 0 of each listener
                    // pair is team 0 (column -1) and index 1 is team 1.
                    if (row >= (getRowCount() - 3) && (column == -1 || column == 1)) {
                        view = new TextView(getContext());
                        // Maps the three totals rows to 0 (matches), 1 (sets) and 2 (points). With
                        // 7 rows, row 5 gives 5 - 7 + 3 = 1.
                        final SimpleObservable.OnChangeListener[] rowListeners = totalsListeners[row - getRowCount() + 3];
                        // Removes the listener left by an earlier view of this cell before a new
                        // one is added. This stops replaced views from still being updated.
                        leagueRoundGroup.removeListener(rowListeners[column == -1 ? 0 : 1]);
                        if (row == (getRowCount() - 3)) {
                            ((TextView) view).setText(leagueRoundGroup.getTeamStats(leagueRoundGroup.getTeam(column==-1?0:1).get_id()).matchWon+"");
                            final TextView tv = (TextView) view;
                            // The text is refreshed whenever the model reports a change. The
                            // changed model also replaces the adapter's leagueRoundGroup, so later
                            // cells read from it. Each time this cell is built, its new listener
                            // takes the place of the one of the cell it replaces.
                            leagueRoundGroup.addListener(rowListeners[column == -1 ? 0 : 1] = new SimpleObservable.OnChangeListener() {
                                @Override
                                public void onChange(Object model) {
                                    leagueRoundGroup = (LeagueRoundGroup) model;
                                    tv.setText(leagueRoundGroup.getTeamStats(leagueRoundGroup.getTeam(column==-1?0:1).get_id()).matchWon+"");
                                }
                            });
                        } else {
                            if (row == (getRowCount() - 2)) {
                                ((TextView) view).setText(leagueRoundGroup.getTeamStats(leagueRoundGroup.getTeam(column==-1?0:1).get_id()).setsWon+"");
                                final TextView tv = (TextView) view;
                                // Same pattern as the matches row, for sets won.
                                leagueRoundGroup.addListener(rowListeners[column == -1 ? 0 : 1] = new SimpleObservable.OnChangeListener() {
                                    @Override
                                    public void onChange(Object model) {
                                        leagueRoundGroup = (LeagueRoundGroup) model;
                                        tv.setText(leagueRoundGroup.getTeamStats(leagueRoundGroup.getTeam(column==-1?0:1).get_id()).setsWon+"");
                                    }
                                });
                            } else {
                                ((TextView) view).setText(leagueRoundGroup.getTeamStats(leagueRoundGroup.getTeam(column==-1?0:1).get_id()).pointsWon+"");
                                final TextView tv = (TextView) view;
                                // The third totals row follows the same pattern for points won.
                                leagueRoundGroup.addListener(rowListeners[column == -1 ? 0 : 1] = new SimpleObservable.OnChangeListener() {
                                    @Override
                                    public void onChange(Object model) {
                                        leagueRoundGroup = (LeagueRoundGroup) model;
                                        tv.setText(leagueRoundGroup.getTeamStats(leagueRoundGroup.getTeam(column == -1 ? 0 : 1).get_id()).pointsWon + "");
                                    }
                                });
                            }
                        }
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                        ((TextView) view).setGravity(Gravity.CENTER);
                        // Totals value cells get no background, unlike the label and name cells.
                        view.setPadding(2, 0, 2, 0);
                    } else {
                        // Column 0 of a totals row holds that row's fixed label.
                        if (row >= (getRowCount() - 3) && column == 0) {
                            view = new TextView(getContext());
                            if (row == (getRowCount() - 3))
                                ((TextView) view).setText("wygranych mecz\u00f3w");
                            else
                                if (row == (getRowCount() - 2))
                                    ((TextView) view).setText("wygranych set\u00f3w");
                                else
                                    ((TextView) view).setText("ma\u0142ych punkt\u00f3w");
                            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                            ((TextView) view).setGravity(Gravity.CENTER);
                            view.setPadding(2, 0, 2, 0);
                            view.setBackgroundResource(R.drawable.results_table_player);
                        } else {
                            // Pair rows: player names on both sides, with their match in between.
                            if (column == -1 || column == 1) {
                                view = getPlayer(row, column, convertView, parent);
                            } else {
                                // Looks the match up with team 1's player id first and team 0's
                                // second. Without a match, the cell shows "x" on the diagonal
                                // background.
                                Match match = leagueRoundGroup.getMatch((int) leagueRoundGroup.getPlayer(1, row).get_id(), (int) leagueRoundGroup.getPlayer(0, row).get_id());
                                if (match == null) {
                                    view = getDiagonal("x", convertView, parent);
                                } else {
                                    Boolean invert = false;
                                    // invert is set when team 0's player is not the match's first
                                    // player.
                                    if (leagueRoundGroup.getPlayer(0, row).get_id() != match.getPlayer(0).get_id()) {
                                        invert = true;
                                    }
                                    view = new MatchComponent(getContext(), match, invert, viewScale);
                                    view.setOnClickListener(matchComponentOnClick);
                                }
                            }
                        }
                    }
                }
            }
        }
        return view;
    }

    /**
     * Column -1 reads team 0's player for the row; any other column reads team 1's.
     */
    private View getPlayer(int row, int column, View convertView, ViewGroup parent) {
        View view = new TextView(getContext());
        if(column == -1)
            ((TextView) view).setText(leagueRoundGroup.getPlayer(0, row).getFullName());
        else
            ((TextView) view).setText(leagueRoundGroup.getPlayer(1, row).getFullName());
        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        ((TextView) view).setGravity(Gravity.CENTER);
        view.setPadding(2, 0, 2, 0);
        view.setBackgroundResource(R.drawable.results_table_player);
        return view;
    }

    /**
     * Shared by the team-name headers and the "x" cell for a pair with no match.
     */
    private View getDiagonal(String name, View convertView, ViewGroup parent) {
        TextView view = new TextView(getContext());
        view.setText(name);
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
        // Type 0 for the header row and 1 for the rest; getLayoutResource maps them to layouts.
        return row < 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
