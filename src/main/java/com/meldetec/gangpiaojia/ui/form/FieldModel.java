/*
 * Base for form fields. Each subclass builds its view lazily in getView, caches it in view, and
 * reports its content as a string through getValue. The shared helpers find the hosting activity
 * through the parent of that cached view and show message, error and list dialogs on it. When a
 * label is null, they fall back to string resources. The lifecycle and activity-result hooks are
 * empty here; ImageFieldModel overrides onActivityResult and MapFieldModel overrides the lifecycle
 * ones.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.gangpiaojia.BaseFragmentActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.util.ListDialogFragment;
import com.meldetec.util.MessageDialogFragment;

import java.util.List;

public abstract class FieldModel {
    protected LayoutInflater inflater = null;
    /**
     * Null until the subclass's first getView. getActivity and the subclasses' click and result
     * handlers depend on it.
     */
    protected View view = null;
    public String fieldName = "field";
    protected boolean mEnabled = true;

    public FieldModel(String fieldName) {
        // The inflater comes from the application-wide context rather than from a parent view.
        this.inflater = (LayoutInflater)MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fieldName = fieldName;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    abstract public View getView(ViewGroup parent);
    abstract public String getValue();

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public FragmentActivity getActivity() {
        FragmentActivity activity = null;
        try {
            // Reaches the activity through the context of the cached view's parent. Any exception
            // is caught and null is returned: for example, when getView has not run yet, when the
            // view has no parent, or when the context is not a FragmentActivity.
            activity = (FragmentActivity) ((View)view.getParent()).getContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Two-button dialog. A null message falls back to msg_error, a null positive label to
     * msg_reload and a null negative label to msg_cancel.
     */
    protected static void onHandleError(FragmentActivity activity, String msg, String btnPositive, String btnNegative, MessageDialogFragment.MessageDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        if (msg != null) {
            b.putString(MessageDialogFragment.KEY_MESSAGE, msg);
        } else {
            b.putString(MessageDialogFragment.KEY_MESSAGE, Util.getString(R.string.msg_error));
        }

        if (btnPositive != null) {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, btnPositive);
        } else {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, Util.getString(R.string.msg_reload));
        }

        if (btnNegative != null) {
            b.putString(MessageDialogFragment.KEY_NEGATIVE_BTN, btnNegative);
        } else {
            b.putString(MessageDialogFragment.KEY_NEGATIVE_BTN, Util.getString(R.string.msg_cancel));
        }

        MessageDialogFragment frag = MessageDialogFragment.getInstance(b, callback);
        frag.setCancelable(false);

        try {
            // show can throw, for example after the activity has saved its state. The exception is
            // printed and no dialog appears.
            frag.show(activity.getSupportFragmentManager(), "error_message");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-choice list built from an array, with no item preselected.
     */
    protected static void onHandleSelection(FragmentActivity activity, String title, String[] itemList, ListDialogFragment.ListDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        b.putString(ListDialogFragment.KEY_TITLE, title);
        b.putStringArray(ListDialogFragment.KEY_ITEM_LIST, itemList);
        b.putBoolean(ListDialogFragment.KEY_IS_SINGLE_CHOICE, true);
        ListDialogFragment frag = ListDialogFragment.getInstance(b, callback);
        try {
            frag.show(activity.getSupportFragmentManager(), "selection_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-choice list with the item at index selection marked as chosen.
     */
    protected static void onHandleSelection(FragmentActivity activity, String title, List<String> itemList, int selection, ListDialogFragment.ListDialogFragmentCallback callback) {
        String[] arr = new String[itemList.size()];
        Bundle b = new Bundle();
        b.putString(ListDialogFragment.KEY_TITLE, title);
        b.putStringArray(ListDialogFragment.KEY_ITEM_LIST, itemList.toArray(arr));
        b.putBoolean(ListDialogFragment.KEY_IS_SINGLE_CHOICE, true);
        b.putInt(ListDialogFragment.KEY_SINGLE_CHOICE_SELECTED, selection);
        ListDialogFragment frag = ListDialogFragment.getInstance(b, callback);
        try {
            frag.show(activity.getSupportFragmentManager(), "selection_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multi-choice list with OK and Cancel buttons. The selected indices are turned into one flag
     * per item: with 4 items and selection [0, 2] the flags are true, false, true, false. Indices
     * outside the list are ignored, and repeated indices have no extra effect.
     */
    protected void onHandleSelection(FragmentActivity activity, String title, List<String> itemList, List<Integer> selection, ListDialogFragment.ListDialogFragmentCallback callback) {
        boolean[] selectionBools = new boolean[itemList.size()];
        for (int i = 0; i < itemList.size(); ++i) {
            selectionBools[i] = (selection.indexOf(i) != -1);
        }

        String[] arr = new String[itemList.size()];
        Bundle b = new Bundle();
        b.putString(ListDialogFragment.KEY_TITLE, title);
        b.putStringArray(ListDialogFragment.KEY_ITEM_LIST, itemList.toArray(arr));
        b.putBoolean(ListDialogFragment.KEY_IS_SINGLE_CHOICE, false);
        b.putBooleanArray(ListDialogFragment.KEY_SELECTION, selectionBools);
        b.putString(ListDialogFragment.KEY_POSITIVE_BTN, Util.getString(R.string.msg_ok));
        b.putString(ListDialogFragment.KEY_NEGATIVE_BTN, Util.getString(R.string.msg_cancel));

        ListDialogFragment frag = ListDialogFragment.getInstance(b, callback);
        frag.setCancelable(false);
        try {
            frag.show(activity.getSupportFragmentManager(), "selection_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the list to an array and delegates to the array version, so this also opens with
     * nothing selected.
     */
    protected static void onHandleSelection(FragmentActivity activity, String title, List<String> itemList, ListDialogFragment.ListDialogFragmentCallback callback) {
        String[] arr = new String[itemList.size()];
        onHandleSelection(activity, title, itemList.toArray(arr), callback);
    }

    /**
     * One-button dialog; no negative label is set. A null message falls back to msg_error and a
     * null button label to msg_ok.
     */
    public static void onShowMessage(FragmentActivity activity, String msg, String btnPositive, MessageDialogFragment.MessageDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        if (msg != null) {
            b.putString(MessageDialogFragment.KEY_MESSAGE, msg);
        } else {
            b.putString(MessageDialogFragment.KEY_MESSAGE, Util.getString(R.string.msg_error));
        }

        if (btnPositive != null) {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, btnPositive);
        } else {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, Util.getString(R.string.msg_ok));
        }

        MessageDialogFragment frag = MessageDialogFragment.getInstance(b, callback);
        frag.setCancelable(false);

        try {
            frag.show(activity.getSupportFragmentManager(), "error_message");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void onShowMessage(FragmentActivity activity, String msg, String btnPositive, String btnNegative, MessageDialogFragment.MessageDialogFragmentCallback callback) {
        // Two-button version built on onHandleError. A null positive label becomes msg_ok instead
        // of onHandleError's msg_reload, and a null negative label still becomes msg_cancel.
        FieldModel.onHandleError(activity, msg, (btnPositive != null) ? btnPositive : Util.getString(R.string.msg_ok), btnNegative, callback);
    }

    public void showLoadingScreen(FragmentActivity activity, boolean isShow, String title, String msg) {
        // Does nothing for a null or finishing activity, or for one that is not a
        // BaseFragmentActivity.
        if (activity != null && !activity.isFinishing()) {
            if(activity instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity)activity).showLoadingScreen(isShow, title, msg);
            }
        }
    }
}
