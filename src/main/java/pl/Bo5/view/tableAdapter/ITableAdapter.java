/*
 * Table adapter contract that also takes one click listener for the match cells it builds.
 */
package pl.Bo5.view.tableAdapter;

import android.view.View;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;

public interface ITableAdapter extends TableAdapter{
    public void addMatchComponentOnClick(View.OnClickListener listener);
}
