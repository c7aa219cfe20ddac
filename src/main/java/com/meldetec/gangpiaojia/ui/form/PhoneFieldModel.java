/*
 * A form field with two text boxes, one for the area code and one for the number. getView inflates
 * the layout once, fills the boxes from areaCode and number, and sets their enabled state again on
 * every call. getValue first copies the trimmed box texts back into those fields, then builds the
 * value.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldetec.gangpiaojia.R;

/**
 * Area code and number, given as "area,number" ("" while either is empty).
 */
public class PhoneFieldModel extends FieldModel {
    /**
     * Hold the starting values, and after getValue the last values read from the view.
     */
    public String areaCode;
    public String number;
    protected String mAreaCodeHint;
    protected String mNumberHint;
    protected EditText mEditAreaCode = null;
    protected EditText mEditNumber = null;

    public PhoneFieldModel(String fieldName, String areaCode, String areaCodeHint, String number, String numberHint) {
        super(fieldName);
        this.areaCode = areaCode;
        this.number = number;
        mAreaCodeHint = areaCodeHint;
        mNumberHint = numberHint;
    }

    @Override
    public View getView(ViewGroup parent) {
        // The layout is inflated only once; later calls reuse the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.field_phone, parent, false);
            mEditAreaCode = (EditText) view.findViewById(R.id.edit_area_code);
            mEditNumber = (EditText) view.findViewById(R.id.edit_phone);
            mEditAreaCode.setHint(mAreaCodeHint);
            mEditNumber.setHint(mNumberHint);
            mEditAreaCode.setText(areaCode);
            mEditNumber.setText(number);
        }
        // Runs on every call, so a change to mEnabled shows the next time the view is requested.
        mEditAreaCode.setEnabled(mEnabled);
        mEditNumber.setEnabled(mEnabled);
        return view;
    }

    @Override
    public String getValue() {
        // Before any view exists, the constructor's values are used as given, without trimming.
        if (mEditAreaCode != null) {
            areaCode = mEditAreaCode.getText().toString().trim();
            number = mEditNumber.getText().toString().trim();
        }
        // Example: area "010" and number "12345678" give "010,12345678", while a blank or null
        // number gives "".
        if (areaCode == null || number == null || areaCode.length() == 0 || number.length() == 0) {
            return "";
        }
        return areaCode + "," + number;
    }
}
