package com.meldetec.gangpiaojia.ui.row_view_factory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter drawing its rows from a RowViewFactory; a new factory is swapped in with
 * setFactory before notifyDataSetChanged.
 */
public class RowViewFactoryListAdapter extends BaseAdapter {
    protected RowViewFactory mFactory = null;

    public RowViewFactoryListAdapter(RowViewFactory factory) {
        mFactory = factory;
    }

    public void setFactory(RowViewFactory factory) {
        mFactory = factory;
    }

    @Override
    public int getCount() {
        return mFactory == null ? 0 : mFactory.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mFactory.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mFactory.getView(mFactory.getItem(position));
    }
}
