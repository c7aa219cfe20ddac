/*
 * Shows a titled form built from FieldModel objects and passes fragment events on to them.
 * configUI has FormFieldHelper fill the layout_form container with the fields' views.
 * onActivityResult, onResume, onPause and onDestroy each run the fragment's own handling first,
 * then call the same method on every field in list order. mIsBackAllowed controls both the action
 * bar's back button and canPressBack.
 */
package com.meldetec.gangpiaojia.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.ui.form.FieldModel;
import com.meldetec.gangpiaojia.ui.form.FormFieldHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of form fields. Activity results and the lifecycle are handed on to every field.
 */
public class FormFragment extends BaseFragment {
    private static String TAG = "FormFragment";

    protected String mTitle = "";
    /**
     * Set from getInstance without copying, so the form and the caller share one list.
     */
    protected List<FieldModel> mFieldModels = new ArrayList<>();
    /**
     * Read by configLayoutActionBar and canPressBack; it is true when the two-argument getInstance
     * is used.
     */
    protected boolean mIsBackAllowed = true;

    public static FormFragment getInstance(String title, List<FieldModel> fieldModels) {
        return getInstance(title, fieldModels, true);
    }

    /**
     * isBackAllowed shows the back button and lets the back key leave the form.
     */
    public static FormFragment getInstance(String title, List<FieldModel> fieldModels, boolean isBackAllowed) {
        FormFragment frag = new FormFragment();
        frag.mTitle = title;
        frag.mFieldModels = fieldModels;
        frag.mIsBackAllowed = isBackAllowed;
        return frag;
    }

    /**
     * submitFieldName names the form's submit button, which stays in the form.
     */
    public static FormFragment getInstance(String title, List<FieldModel> fieldModels, boolean isBackAllowed, String submitFieldName) {
        return getInstance(title, fieldModels, isBackAllowed);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_form;
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        // Hides the back button when leaving is not allowed, matching what canPressBack reports.
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(mIsBackAllowed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void configUI() {
        super.configUI();
        // Needs the fragment's view, so it only runs once the layout is inflated.
        FormFieldHelper.fillViewWithFormFields(mFieldModels, (LinearLayout) getView().findViewById(R.id.layout_form));
    }

    @Override
    public boolean canPressBack() {
        return mIsBackAllowed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (FieldModel model : mFieldModels) {
            // Every field receives every result, so each field has to check the request code
            // itself.
            model.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (FieldModel model : mFieldModels) {
            model.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (FieldModel model : mFieldModels) {
            model.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (FieldModel model : mFieldModels) {
            model.onDestroy();
        }
    }
}
