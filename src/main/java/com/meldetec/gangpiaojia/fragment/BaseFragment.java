/*
 * Sets a fixed setup order. onCreateView inflates layoutRes(), then onActivityCreated runs
 * configUI and then sets mIsUIConfigured, and onDestroyView clears that flag. Subclasses override
 * layoutRes, getTitle, configUI (calling super first, so the containers and action bar exist),
 * updateData to load and updateUIRunnable to redraw. Dialogs and child-fragment replacement check
 * that the activity or fragment is still usable, and catch exceptions from showing or committing.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.gangpiaojia.BaseFragmentActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.util.ListDialogFragment;
import com.meldetec.util.ListDialogFragment.ListDialogFragmentCallback;
import com.meldetec.util.MessageDialogFragment;
import com.meldetec.util.MessageDialogFragment.MessageDialogFragmentCallback;

import java.util.List;

/**
 * Base of the app's screens. It inflates layoutRes(), which holds layout_action_bar and
 * layout_content, puts its own action bar into layout_action_bar and then calls configUI. It gives
 * the dialog, loading and redraw helpers that subclasses and their response handlers call.
 */
public class BaseFragment extends Fragment implements StackFragment.StackFragmentCallback {
    private static String TAG = "BaseFragment";

    protected ViewGroup mLayoutContent = null;
    protected ViewGroup mLayoutActionBar = null;
    protected ViewGroup mLayoutActionBarContent = null;
    /**
     * The handler uses the looper of the thread that creates the fragment, and all posted redraws
     * and replacements run there.
     */
    protected Handler mHandler = new Handler();
    /**
     * Set through setStackFragmentInstance. It stays null when the fragment is not inside a stack
     * fragment, and then back goes to the activity.
     */
    protected StackFragment mStackFragment = null;
    protected boolean mIsUIConfigured = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(layoutRes(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configUI();
        // The flag is set only after configUI returns. A posted redraw that runs before then, or
        // after onDestroyView clears the flag, is skipped.
        mIsUIConfigured = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsUIConfigured = false;
    }

    public String getTitle() {
        // The default title is empty; subclasses give their own for the action bar.
        return "";
    }

    public int layoutRes() {
        return R.layout.fragment_base;
    }

    public void configUI() {
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the view.
        mLayoutActionBar = (ViewGroup) getView().findViewById(R.id.layout_action_bar);
        mLayoutContent = (ViewGroup) getView().findViewById(R.id.layout_content);
        // This runs after mLayoutActionBar is found, because the bar view is added into it.
        configLayoutActionBar();
    }

    /**
     * The back button starts hidden; a tap goes back in the stack fragment when there is one, else
     * in the activity.
     */
    protected void configLayoutActionBar() {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and added below, which keeps a reference for
        // mLayoutActionBarContent.
        View v = inflater.inflate(R.layout.action_bar_content_view, null, false);
        ((TextView) v.findViewById(R.id.txt_title)).setText(getTitle());
        v.findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // backToFragment returning false means the stack has nothing to go back to, so the
                // tap falls through to the activity's back.
                if (mStackFragment != null && mStackFragment.backToFragment()) {
                    return;
                }
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
            }
        });
        mLayoutActionBar.addView(v);
        // This is kept so subclasses can reach the back button and title after super.configUI().
        mLayoutActionBarContent = (ViewGroup) v;
    }

    /**
     * Redraws on the main thread once configUI has run and while the view exists.
     */
    public void updateUI() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached or its view destroyed between the post and the run,
                // so all three are checked when the runnable runs.
                if (mIsUIConfigured && isAdded() && getView() != null) {
                    updateUIRunnable();
                }
            }
        });
    }

    protected void updateUIRunnable() {
    }

    public void updateData() {
    }

    public boolean canPressBack() {
        return true;
    }

    @Override
    public void setStackFragmentInstance(StackFragment stackFragment) {
        mStackFragment = stackFragment;
    }

    public void showLoadingScreen(boolean isShow, String title, String msg) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).showLoadingScreen(isShow, title, msg);
        }
    }

    public void onShowMessage(String msg, String btnPositive, MessageDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        // A null message or button text is replaced with the generic error text and OK.
        b.putString(MessageDialogFragment.KEY_MESSAGE, msg != null ? msg : Util.getString(R.string.msg_error));
        b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, btnPositive != null ? btnPositive : Util.getString(R.string.msg_ok));
        MessageDialogFragment frag = MessageDialogFragment.getInstance(b, callback);
        // The dialog cannot be dismissed by back or an outside tap, so the user has to press a
        // button.
        frag.setCancelable(false);
        // Both message overloads use the same tag, "error_message".
        showDialog(frag, "error_message");
    }

    public void onShowMessage(String msg, String btnPositive, String btnNegative, MessageDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        b.putString(MessageDialogFragment.KEY_MESSAGE, msg != null ? msg : Util.getString(R.string.msg_error));
        b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, btnPositive != null ? btnPositive : Util.getString(R.string.msg_ok));
        b.putString(MessageDialogFragment.KEY_NEGATIVE_BTN, btnNegative != null ? btnNegative : Util.getString(R.string.msg_cancel));
        MessageDialogFragment frag = MessageDialogFragment.getInstance(b, callback);
        frag.setCancelable(false);
        showDialog(frag, "error_message");
    }

    public void onHandleSelection(String title, List<String> itemList, ListDialogFragmentCallback callback) {
        // -1 passes no selected item.
        onHandleSelection(title, itemList, -1, callback);
    }

    /**
     * Single choice, with the item at selected marked; -1 marks none.
     */
    public void onHandleSelection(String title, List<String> itemList, int selected, ListDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        b.putString(ListDialogFragment.KEY_TITLE, title);
        // The list is copied into an array because the bundle stores string arrays, not lists.
        b.putStringArray(ListDialogFragment.KEY_ITEM_LIST, itemList.toArray(new String[itemList.size()]));
        b.putBoolean(ListDialogFragment.KEY_IS_SINGLE_CHOICE, true);
        b.putInt(ListDialogFragment.KEY_SINGLE_CHOICE_SELECTED, selected);
        showDialog(ListDialogFragment.getInstance(b, callback), "selection_list");
    }

    /**
     * A dialog that cannot be shown, for example once the activity has gone, is only logged.
     */
    protected void showDialog(DialogFragment frag, String tag) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // show can throw, for example after the activity has saved its state.
            frag.show(activity.getSupportFragmentManager(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the child fragment in a container of this fragment's view, on the main looper after
     * the current work.
     */
    public void replaceContentFragment(final int containerId, final Fragment frag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached between the post and the run, and a child
                // manager is only used while it is added.
                if (!isAdded()) {
                    return;
                }
                try {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // commit can throw after the state is saved. The exception is printed and the
                    // replacement is dropped.
                    fragmentManager.beginTransaction().replace(containerId, frag).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
