/*
 * A form field shown as a button whose label runs a Runnable when tapped. getView inflates it
 * once, caches it in the inherited view field, and returns that cached view afterwards.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;

public class ButtonFieldModel extends FieldModel {

    public Runnable actionRunnable;
    public String text;

    public ButtonFieldModel(String fieldName, String text, Runnable actionRunnable) {
        super(fieldName);
        this.actionRunnable = actionRunnable;
        this.text = text;
    }

    /**
     * A button has no value to submit.
     */
    @Override
    public String getValue() {
        return null;
    }

    @Override
    public View getView(ViewGroup parent) {
        // Label and listener are set only when the view is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.field_button, parent, false);

            TextView txtBtn = (TextView) view.findViewById(R.id.txt_btn);
            txtBtn.setText(text);

            if (actionRunnable != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionRunnable.run();
                    }
                });
            }
        }
        return view;
    }

}
