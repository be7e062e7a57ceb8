// Stand-in for the TableFixHeaders library (com.inqbarna.tablefixheaders, not on Maven Central),
// written from the app's calls. Every cell is a child view; the header row and header column stay
// in place while the body scrolls under them.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;

public class TableFixHeaders extends ViewGroup {
	// Cells by [row + 1][column + 1], so [0][0] is the corner.
	private View[][] cells = new View[0][0];
	private int[] widths = new int[0];
	private int[] heights = new int[0];
	private int offsetX, offsetY;
	private float lastX, lastY;
	private final int touchSlop;

	public TableFixHeaders(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(TableAdapter adapter) {
		removeAllViews();
		offsetX = 0;
		offsetY = 0;
		int rows = adapter.getRowCount() + 1;
		int columns = adapter.getColumnCount() + 1;
		cells = new View[rows][columns];
		widths = new int[columns];
		heights = new int[rows];
		for (int c = 0; c < columns; c++)
			widths[c] = adapter.getWidth(c - 1);
		for (int r = 0; r < rows; r++)
			heights[r] = adapter.getHeight(r - 1);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				cells[r][c] = adapter.getView(r - 1, c - 1, null, this);
		// Children added later are drawn on top: body, header row, header column, corner.
		for (int r = 1; r < rows; r++)
			for (int c = 1; c < columns; c++)
				addCell(cells[r][c]);
		for (int c = 1; c < columns; c++)
			addCell(cells[0][c]);
		for (int r = 1; r < rows; r++)
			addCell(cells[r][0]);
		addCell(cells[0][0]);
		requestLayout();
	}

	private void addCell(View view) {
		if (view != null)
			addView(view);
	}

	private static int sum(int[] sizes) {
		int total = 0;
		for (int size : sizes)
			total += size;
		return total;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int r = 0; r < cells.length; r++)
			for (int c = 0; c < cells[r].length; c++)
				if (cells[r][c] != null)
					cells[r][c].measure(MeasureSpec.makeMeasureSpec(widths[c], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heights[r], MeasureSpec.EXACTLY));
		setMeasuredDimension(resolveSize(sum(widths), widthMeasureSpec), resolveSize(sum(heights), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		clampOffsets();
		int y = 0;
		for (int row = 0; row < cells.length; row++) {
			int x = 0;
			// The header row does not move up and down, the header column does not move sideways.
			int top = row == 0 ? 0 : y - offsetY;
			for (int column = 0; column < cells[row].length; column++) {
				int left = column == 0 ? 0 : x - offsetX;
				if (cells[row][column] != null)
					cells[row][column].layout(left, top, left + widths[column], top + heights[row]);
				x += widths[column];
			}
			y += heights[row];
		}
	}

	private void clampOffsets() {
		int maxX = Math.max(0, sum(widths) - getWidth());
		int maxY = Math.max(0, sum(heights) - getHeight());
		offsetX = Math.max(0, Math.min(offsetX, maxX));
		offsetY = Math.max(0, Math.min(offsetY, maxY));
	}

	@Override
	public void scrollBy(int x, int y) {
		offsetX += x;
		offsetY += y;
		clampOffsets();
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag takes the gesture from the cells; a tap stays a click on the cell.
				if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop)
					return true;
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				scrollBy(Math.round(lastX - event.getX()), Math.round(lastY - event.getY()));
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}
}
