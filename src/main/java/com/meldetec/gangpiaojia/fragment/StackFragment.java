/*
 * Hosts a stack of BaseFragment screens inside one container view and keeps its own history list
 * instead of the FragmentManager back stack. getInstance seeds the list with a root,
 * onActivityCreated shows it through configUI, moveToFragment pushes a new screen and slides it
 * in, and backToFragment pops the current screen and slides the previous one back. mCurrentFrag
 * tracks the screen on top, so popping and updateFragmentData reach it. Each child gets this host
 * through setStackFragmentInstance before it is shown.
 */
package com.meldetec.gangpiaojia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.gangpiaojia.R;

import java.util.ArrayList;
import java.util.List;

public class StackFragment extends Fragment
{
    private static String TAG = "StackFragment";

    /**
     * Declares the hook through which a child screen receives the StackFragment that hosts it.
     */
    public interface StackFragmentCallback
    {
        void setStackFragmentInstance(StackFragment stackFragment);
    }

    /**
     * History of screens, with the root at index 0 and the shown one last. Every transaction uses
     * replace without addToBackStack, so this list is the only record of where back should return
     * to.
     */
    protected List<BaseFragment> mFragments = new ArrayList<>();
    /**
     * Created without a Looper argument, so it is bound to the creating thread's looper; posted
     * transactions run there after the calling method has returned.
     */
    protected Handler mHandler = new Handler();
    protected BaseFragment mCurrentFrag = null;

    public static StackFragment getInstance(BaseFragment rootFragment)
    {
        StackFragment frag = new StackFragment();
        frag.mFragments.add(rootFragment);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(layoutRes(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        configUI();
    }

    public int layoutRes()
    {
        return R.layout.fragment_base;
    }

    public void configUI()
    {
        if (mFragments.size() == 0)
        {
            Log.e(TAG, "empty mFragments");
        }
        else
        {
            // Index 0 is the root, so this shows the root and points mCurrentFrag at it, whatever
            // else the list holds.
            BaseFragment frag = mFragments.get(0);
            mCurrentFrag = frag;
            frag.setStackFragmentInstance(this);

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.layout_content, frag);
            transaction.commit();
        }
    }

    public void moveToFragment(final BaseFragment frag)
    {
        // The list and mCurrentFrag change at once, but the transaction itself is deferred through
        // the handler, so the screen switches only after this method returns.
        mCurrentFrag = frag;
        mFragments.add(frag);
        frag.setStackFragmentInstance(this);

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.right_slide_in, R.anim.left_slide_out);
                transaction.replace(R.id.layout_content, frag);
                transaction.commit();
            }
        });
    }

    /**
     * Returns false and changes nothing when only the root remains, so the caller can fall back to
     * its own back handling. Otherwise, for [A, B, C] showing C, it removes C, makes B current,
     * slides B back in and returns true.
     */
    public boolean backToFragment()
    {
        boolean ret = true;
        if (mFragments.size() == 1)
        {
            ret = false;
            Log.e(TAG, "backToFragment has only one fragment");
        }
        else
        {
            // remove(Object) drops the first entry equal to mCurrentFrag; the new top is whatever
            // is last after that removal.
            mFragments.remove(mCurrentFrag);
            final BaseFragment frag = mFragments.get(mFragments.size() - 1);
            mCurrentFrag = frag;
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out);
                    transaction.replace(R.id.layout_content, frag);
                    transaction.commit();
                }
            });
        }
        return ret;
    }

    public void updateFragmentData()
    {
        if (mCurrentFrag != null)
        {
            mCurrentFrag.updateData();
        }
    }
}
