/*
 * Hosts whichever BaseFragment another screen has placed in the SessionManager fragment vault, so
 * callers must store the fragment there before starting this activity. It forwards activity
 * results to that fragment and lets the fragment refuse back presses.
 */
package com.meldetec.gangpiaojia;

import android.content.Intent;
import android.util.Log;

import com.meldetec.gangpiaojia.fragment.BaseFragment;

public class GeneralFragmentActivity extends BaseFragmentActivity {
    private static String TAG="GeneralFragmentActivity";

    BaseFragment frag=null;

    @Override
    public void configUI() {
        super.configUI();

        // If nothing is stored, it logs an error, calls Util.backToActivity and shows no fragment.
        frag= (BaseFragment) SessionManager.sharedInstance().getObject(SessionManager.VAULT_FRAGMENT);
        if (frag==null){
            Log.e(TAG, "fragment in SessionManager is empty");
            Util.backToActivity(GeneralFragmentActivity.this);
            return;
        }

        replaceContentFragment(R.id.content_frag, frag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a fragment is present, results go only to it and not to the superclass.
        if (frag!=null){
            // pass onActivityResult back to fragment
            frag.onActivityResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When frag is null or canPressBack returns false, the back press is consumed and nothing
        // happens.
        if (frag!=null && frag.canPressBack()){
            super.onBackPressed();
        }
    }
}
