/*
 * Shows fixed text in a form. getView inflates the layout on the first call and sets the text only
 * then, so later changes to text do not show.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;

/**
 * A heading within a form; it has no value.
 */
public class TextFieldModel extends FieldModel {
    public String text;

    public TextFieldModel(String fieldName, String text) {
        super(fieldName);
        this.text = text;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.field_text, parent, false);
            ((TextView) view.findViewById(R.id.txt)).setText(text);
        }
        return view;
    }

    @Override
    public String getValue() {
        // Returns null, so the field gives no value when the form is read.
        return null;
    }
}
