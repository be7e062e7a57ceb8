package pl.Bo5.view.tableAdapter;

import android.content.Context;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;

/**
 * Base of the league table adapters: keeps the context the cells are built with.
 */
public abstract class TemplateTableAdapter implements TableAdapter {
    private final Context context;

    public TemplateTableAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract int getLayoutResource(int row, int column);
}
