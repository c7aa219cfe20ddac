/*
 * A screen built on the fragment_base_list layout, whose list view configUI finds after the base
 * containers and action bar are set up.
 */
package com.meldetec.gangpiaojia.fragment;

import android.widget.ListView;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;

/**
 * A screen built around one list; subclasses give mListView its adapter after super.configUI().
 */
public class BaseListFragment extends BaseFragment {
    private static String TAG = "BaseListFragment";

    protected ListView mListView = null;
    protected RowViewFactoryListAdapter mAdapter = null;

    @Override
    public int layoutRes() {
        return R.layout.fragment_base_list;
    }

    @Override
    public void configUI() {
        super.configUI();
        // The list view exists because the layoutRes override makes fragment_base_list the
        // inflated layout.
        mListView = (ListView) getView().findViewById(R.id.list_view);
    }
}
