/*
 * Shows one group of a league round as a fixed-header table, either results or statistics
 * depending on the host LeagueRound activity. onCreateView builds the group model once per
 * fragment, a shared click handler for match cells, and the table; setResults and setStats later
 * swap the table's adapter and need onCreateView to have run first. Clicking a match either
 * refuses because the data or the match is read-only, opens the Score activity, or shows a
 * MatchResultAdd dialog after a short progress display, depending on lock state, match status and
 * the leagueScore preference.
 */
package pl.Bo5.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.inqbarna.tablefixheaders.TableFixHeaders;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.activity.LeagueRound;
import pl.Bo5.activity.Score;
import pl.Bo5.component.MatchComponent;
import pl.Bo5.model.Rule;
import pl.Bo5.model.base.Match;
import pl.Bo5.view.MatchResultAdd;
import pl.Bo5.view.tableAdapter.ITableAdapter;
import pl.Bo5.view.tableAdapter.SingleResults;
import pl.Bo5.view.tableAdapter.SingleStats;
import pl.Bo5.view.tableAdapter.TeamsRacketResults;
import pl.Bo5.view.tableAdapter.TeamsResults;

public class LeagueRoundGroup extends Fragment {
    private Context context;
    private SingleStats statsTableAdapter = null;
    private pl.Bo5.model.LeagueRoundGroup lrg;
    private View.OnClickListener matchComponentOnClick;
    private TableFixHeaders tableFixHeaders;
    private ITableAdapter resultsTableAdapter = null;

    public LeagueRoundGroup() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The fragment's tag picks its group from the host, which has to be a LeagueRound.
        pl.Bo5.model.base.LeagueRoundGroup leagueRoundGroup = ((LeagueRound) getActivity()).getLeagueRoundGroup(getTag());
        final pl.Bo5.model.base.LeagueRound leagueRound = ((LeagueRound) getActivity()).leagueRound;
        // one model for the fragment: a reused results adapter and the statistics share it
        if (lrg == null) {
            lrg = new pl.Bo5.model.LeagueRoundGroup((B5Application) getActivity().getApplication(), leagueRoundGroup, leagueRound);
        }
        context = inflater.getContext();
        matchComponentOnClick = new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                // Locked host: only a short toast. Otherwise a finished match past ordinal 0 is
                // read-only; with the leagueScore preference an unfinished match opens Score and a
                // finished one is also read-only; without it, the result-entry dialog opens for
                // any other match.
                if (((LeagueRound) getActivity()).isLocked() == false) {
                    /* Tylko przeglądanie wyników */
                    if (((MatchComponent) v).match.getBase().getCurrentOrdinalNumber() > 0 && ((MatchComponent) v).match.getBase().getStatus() == Match.STATUS_FINISHED) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                        dialog.setTitle(R.string.message)
                                .setMessage(R.string.score_read_only)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else if (B5Application.getPreference("leagueScore")) {
                        if (((MatchComponent) v).match.getBase().getStatus() != Match.STATUS_FINISHED) {
                            ((LeagueRound) getActivity()).setMatch(((MatchComponent) v).match);
                            // The host is told which match is opening before Score starts; the
                            // title joins the action bar title and subtitle, and the subtitle
                            // joins the selected tab and the match rule text, each with " - ".
                            Intent intent = new Intent(getActivity(), Score.class);
                            intent.putExtra("match_id", ((MatchComponent) v).match.getBase().get_id());
                            intent.putExtra("title", ((LeagueRound) getActivity()).getActionBar().getTitle() + " - " + ((LeagueRound) getActivity()).getActionBar().getSubtitle());
                            intent.putExtra("subtitle", ((LeagueRound) getActivity()).getActionBar().getSelectedTab().getText() + " - " + Rule.getText(((MatchComponent) v).match.getRule()));
                            startActivityForResult(intent, 15);
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                            dialog.setTitle(R.string.message)
                                    .setMessage(R.string.score_read_only)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    } else {
                        // Task shows a progress dialog, then the result dialog; meanwhile the cell
                        // fades from full to half opacity over 1000 ms.
                        Task task = new Task(v.getContext(), ((MatchComponent) v).match);
                        task.execute();
                        Animation mAnimation = new AlphaAnimation(1F, 0.5F);
                        mAnimation.setDuration(1000);
                        mAnimation.setInterpolator(new LinearInterpolator());
                        v.startAnimation(mAnimation);
                    }
                } else {
                    Toast.makeText(v.getContext(), R.string.data_read_only, Toast.LENGTH_SHORT).show();
                }
            }
        };
        tableFixHeaders = new TableFixHeaders(inflater.getContext());
        // The table starts in statistics or results mode as the host says; results start from
        // setResults(0), which builds an adapter only when none exists yet.
        if (((LeagueRound) getActivity()).isStats()) {
            lrg.makeStats();
            statsTableAdapter = new SingleStats(context, lrg);
            tableFixHeaders.setAdapter(statsTableAdapter);
        } else {
            setResults(0);
        }
        tableFixHeaders.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tableFixHeaders;
    }

    /**
     * Does no work off the main thread: doInBackground returns an empty string that onPostExecute
     * ignores, so the task only shows the progress dialog before MatchResultAdd is built.
     */
    public class Task extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog;
        pl.Bo5.model.Match match;

        public Task(Context context, pl.Bo5.model.Match match) {
            this.match = match;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.prepare_view));
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return "";
        }

        // A fragment transaction belongs on the main thread.
        @Override
        protected void onPostExecute(String result) {
            // The still-showing progress dialog is handed to MatchResultAdd; this task never
            // dismisses it itself.
            MatchResultAdd mrd = new MatchResultAdd();
            mrd.setMatch(match);
            mrd.setProgress(dialog);
            mrd.show(getFragmentManager(), "");
        }
    }

    /**
     * Rebuilds the statistics and a new adapter on every call, using the context and table set in
     * onCreateView.
     */
    public void setStats() {
        lrg.makeStats();
        statsTableAdapter = new SingleStats(context, lrg);
        tableFixHeaders.setAdapter(statsTableAdapter);
    }

    /**
     * The adapter is rebuilt when none exists or refresh is above 0; otherwise setResults(0)
     * re-attaches the current one. Type 2 gives team results, 3 racket team results, anything else
     * single results; the click handler is added only to a new adapter.
     */
    public void setResults(int refresh) {
        if (resultsTableAdapter == null || refresh > 0) {
            switch (lrg.getLeagueRound().getType()) {
                case 2:
                    resultsTableAdapter = new TeamsResults(context, lrg);
                    break;
                case 3:
                    if (lrg.getTeam(0) != null && lrg.getTeam(1) != null && lrg.getPlayersCount() > 0) {
                        resultsTableAdapter = new TeamsRacketResults(context, lrg);
                    } else {
                        // Type 3 without both teams or any players: toast and return early,
                        // leaving both the table's adapter and the field as they were.
                        Toast.makeText(context, "Brak meczów!\nSprawdź, czy w ustawieniach pobieranie nie zostało ograniczone tylko do dzisiejszych meczów!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                default:
                    resultsTableAdapter = new SingleResults(context, lrg);
            }
            resultsTableAdapter.addMatchComponentOnClick(matchComponentOnClick);
        }
        tableFixHeaders.setAdapter(resultsTableAdapter);
    }

}
