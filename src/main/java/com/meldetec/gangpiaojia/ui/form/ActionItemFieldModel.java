/*
 * A form field shown as a tappable row of text that runs a Runnable when tapped. getView inflates
 * the row on its first call, caches it in the inherited view field, and returns that same view
 * afterwards.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;

public class ActionItemFieldModel extends FieldModel {

    public Runnable actionRunnable;
    public String text = null;

    public ActionItemFieldModel(String fieldName, Runnable actionRunnable, String text) {
        super(fieldName);
        this.actionRunnable = actionRunnable;
        this.text = text;
    }

    /**
     * The row carries no form data, so there is nothing to report.
     */
    @Override
    public String getValue() {
        return null;
    }

    @Override
    public View getView(ViewGroup parent) {
        // Text and click listener are applied only on first inflation, so changing them later has
        // no effect.
        if (view == null) {
            view = inflater.inflate(R.layout.field_action_item, parent, false);

            TextView txt = (TextView) view.findViewById(R.id.txt);
            txt.setText(text);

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
