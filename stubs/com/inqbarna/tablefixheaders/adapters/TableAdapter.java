// Stand-in for the TableFixHeaders library (com.inqbarna.tablefixheaders, not on Maven Central),
// written from the app's calls. Row -1 is the header row, column -1 the header column.
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface TableAdapter {
	public int getRowCount();

	public int getColumnCount();

	public View getView(int row, int column, View convertView, ViewGroup parent);

	public int getWidth(int column);

	public int getHeight(int row);

	public int getItemViewType(int row, int column);

	public int getViewTypeCount();
}
