/*
 * Read-only field that shows the fixed text given at construction.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;

public class LabelFieldModel extends FieldModel {
    public String label = null;
    public TextView txt = null;

    public LabelFieldModel(String fieldName, String label) {
        super(fieldName);
        this.label = label;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_label, parent, false);
            this.txt = (TextView)view.findViewById(R.id.txt);
            this.txt.setText(this.label);
        }
        return view;
    }

    public String getValue() {
        // Returns null rather than an empty string, so code that collects values from every field
        // has to handle null for labels.
        return null;
    }
}
