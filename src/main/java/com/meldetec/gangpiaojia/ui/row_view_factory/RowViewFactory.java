package com.meldetec.gangpiaojia.ui.row_view_factory;

import android.view.View;

/**
 * Supplies a list's rows: how many, the item at a position, and a new row view for an item.
 */
public abstract class RowViewFactory {
    public RowViewFactory() {
    }

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract View getView(Object item);
}
