/*
 * A form field with one checkbox, its label, and a link text that runs the given listener when
 * tapped. getView inflates the layout once and sets the box from mIsChecked on every call.
 * getValue copies the box's state into mIsChecked first, then turns it into the value.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;

/**
 * One checkbox with its text and, optionally, a link after it. The value is "1" when checked and
 * null when not.
 */
public class SingleCheckboxFieldModel extends FieldModel {
    public String text;
    public String linkText;
    protected View.OnClickListener mOnClickLink;
    /**
     * Starts false. getView writes it to the box, and getValue reads it back from the box.
     */
    protected boolean mIsChecked = false;
    protected CheckBox mCheckBox = null;

    public SingleCheckboxFieldModel(String fieldName, String text) {
        // With no link text and no listener, the link view is left empty.
        this(fieldName, text, null, null);
    }

    public SingleCheckboxFieldModel(String fieldName, String text, String linkText, View.OnClickListener onClickLink) {
        super(fieldName);
        this.text = text;
        this.linkText = linkText;
        mOnClickLink = onClickLink;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.field_single_checkbox, parent, false);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
            ((TextView) view.findViewById(R.id.txt)).setText(text);
            TextView txtLink = (TextView) view.findViewById(R.id.txt_link);
            txtLink.setText(linkText);
            // A null listener leaves the link with no click handler.
            txtLink.setOnClickListener(mOnClickLink);
        }
        mCheckBox.setChecked(mIsChecked);
        return view;
    }

    @Override
    public String getValue() {
        if (mCheckBox != null) {
            // Without a view, the stored state is used, so an untouched field counts as unchecked.
            mIsChecked = mCheckBox.isChecked();
        }
        return mIsChecked ? "1" : null;
    }
}
