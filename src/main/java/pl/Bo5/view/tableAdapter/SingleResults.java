/*
 * Feeds a fixed-header table with a round-robin grid for one league group, where every player
 * appears both as a row and as a column. Each inner cell holds the match between the row player
 * and the column player. Headers use row and column -1, and the corner shows the group's base and
 * courts. The diagonal, and any pair with no match, shows "x". Sizes are fixed dp values
 * multiplied by the screen density and an optional scale preference. The listener given to
 * addMatchComponentOnClick is attached to each match cell built after it is set.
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

public class SingleResults extends TemplateTableAdapter implements ITableAdapter{
    private LeagueRoundGroup leagueRoundGroup;
    /**
     * Screen density times viewScale; every dp size in this adapter is multiplied by it to get
     * pixels.
     */
    private final float density;
    private float viewScale = 1f;
    private final int width, height, textSize;
    private View.OnClickListener matchComponentOnClick;

    public SingleResults(Context context, LeagueRoundGroup leagueRoundGroup) {
        super(context);
        // The preference only takes effect above 1, so a stored value of 1 or less leaves the
        // scale at 1. Example: density 2 with viewScale 1.5 gives 3, so the 60 dp row becomes 180
        // px and the text 30 dip.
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
        return leagueRoundGroup.getPlayersCount();
    }

    @Override
    public int getColumnCount() {
        return leagueRoundGroup.getPlayersCount();
    }

    /**
     * Column -1 (player names) is 200 dp. Match columns grow 26 dp per set on top of 60, so a
     * group with 5 sets gets 190 dp columns before scaling by density.
     */
    @Override
    public int getWidth(int column) {
        int width = this.width;
        if(column == -1)
            width = 200;
        else
            width = 60 + leagueRoundGroup.getMaxSet()*26;
        return Math.round(width * density);
    }

    @Override
    public int getHeight(int row) {
        return Math.round(height * density);
    }

    /**
     * A new view is built on every call and convertView is not reused. The row == column test
     * comes first, so both the (-1, -1) corner and a player's cell against themself go to
     * getDiagonal.
     */
    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        View view = null;
        if(row == column){
            view = getDiagonal(row, column, convertView, parent);
        }else{
            if(row == -1 || column == -1){
                view = getPlayer(row, column, convertView, parent);
            }else{
                // Looks the match up by the row player's id, then the column player's id. A pair
                // with no match gets the same "x" cell as the diagonal.
                Match match = leagueRoundGroup.getMatch((int) leagueRoundGroup.getPlayer(row).get_id(),(int) leagueRoundGroup.getPlayer(column).get_id());
                if(match == null){
                    view = getDiagonal(row, column, convertView, parent);
                }else{
                    // invert is set when the row player is not the match's first player, and is
                    // passed on to MatchComponent.
                    Boolean invert = false;
                    if(leagueRoundGroup.getPlayer(row).get_id() != match.getPlayer(0).get_id()){
                        invert = true;
                    }
                    view = new MatchComponent(getContext(), match, invert, viewScale);
                    view.setOnClickListener(matchComponentOnClick);
                }
            }
        }
        return view;
    }

    private View getPlayer(int row, int column, View convertView, ViewGroup parent) {
        TextView view = new TextView(getContext());
        // One index is -1 here and the other picks the player, so a header-row cell uses its
        // column and a header-column cell uses its row.
        view.setText(leagueRoundGroup.getPlayer(row==-1?column:row).getFullName());
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        view.setGravity(Gravity.CENTER);
        view.setPadding(2,0,2,0);
        view.setBackgroundResource(R.drawable.results_table_player);
        return view;
    }

    private View getDiagonal(int row, int column, View convertView, ViewGroup parent) {
        TextView view = new TextView(getContext());
        // The corner shows the base name. When the base has courts, a second line adds the court
        // label, formatted with an empty argument and followed by the courts. Any other cell gets
        // "x".
        if(row == column && row == -1)
            view.setText(leagueRoundGroup.getBase().getName()+(leagueRoundGroup.getBase().getCourts().equals("") ?
                    ""
                    :
                    "\n"+String.format(getContext().getResources().getString(R.string.court), "")+leagueRoundGroup.getBase().getCourts()));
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
        // Header-row cells (row -1) are type 0 and the rest are type 1. getLayoutResource maps
        // these two types to the header and normal item layouts.
        return row < 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
