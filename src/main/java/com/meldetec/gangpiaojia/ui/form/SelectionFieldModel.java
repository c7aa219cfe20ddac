/*
 * A form field whose text box opens a list dialog and then shows the names of the chosen options.
 * mChoices holds the chosen indexes. showChoices maps them to mOptions for display, and getValue
 * maps the same indexes to mValues, so the two lists must share one order. The constructors drop
 * indexes that are out of range; single choice keeps at most one index, multi choice any number.
 * getView inflates once but redraws the choices on every call.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;
import com.meldetec.util.ListDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker over options shown by name and sent by value, index for index. Single choice may start
 * with an index chosen (-1 for none); multi choice starts with a list of indexes and sends the
 * chosen values joined by commas.
 */
public class SelectionFieldModel extends FieldModel {
    public String hint;
    protected List<String> mOptions;
    protected List<String> mValues;
    protected boolean mIsMultiChoice = false;
    /**
     * Indexes into both mOptions and mValues. A confirmed dialog replaces the whole list.
     */
    protected List<Integer> mChoices = new ArrayList<>();
    protected EditText edit = null;

    public SelectionFieldModel(String fieldName, String hint, List<String> options, List<String> values) {
        this(fieldName, hint, options, values, -1);
    }

    public SelectionFieldModel(String fieldName, String hint, List<String> options, List<String> values, int selectedIndex) {
        super(fieldName);
        this.hint = hint;
        mOptions = options;
        mValues = values;
        // Example: with three options, index 2 is kept, while -1 or 3 leaves nothing chosen.
        if (selectedIndex >= 0 && selectedIndex < options.size()) {
            mChoices.add(selectedIndex);
        }
    }

    public SelectionFieldModel(String fieldName, String hint, List<String> options, List<String> values, List<Integer> selectedIndexes) {
        // Runs the single-choice constructor with -1 so nothing starts chosen, then switches to
        // multi choice and adds each valid index. Duplicate indexes are kept.
        this(fieldName, hint, options, values, -1);
        mIsMultiChoice = true;
        for (Integer index : selectedIndexes) {
            if (index >= 0 && index < options.size()) {
                mChoices.add(index);
            }
        }
    }

    @Override
    public View getView(ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.field_selection, parent, false);
            TextView txtHint = (TextView) view.findViewById(R.id.txt_hint);
            txtHint.setText(hint);
            // The hint label is hidden when the hint is null or empty.
            txtHint.setVisibility(hint == null || hint.length() == 0 ? View.GONE : View.VISIBLE);
            edit = (EditText) view.findViewById(R.id.edit);
            edit.setHint(hint);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled field ignores taps, so the dialog never opens.
                    if (mEnabled) {
                        showSelection();
                    }
                }
            });
        }
        showChoices();
        return view;
    }

    protected void showSelection() {
        ListDialogFragment.ListDialogFragmentCallback callback = new ListDialogFragment.ListDialogFragmentCallback() {
            @Override
            public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selection, int which) {
                // Confirming replaces every earlier choice. Single choice keeps the tapped index;
                // multi choice keeps each checked position, and a null selection leaves nothing
                // chosen.
                mChoices = new ArrayList<>();
                if (!mIsMultiChoice) {
                    mChoices.add(which);
                } else if (selection != null) {
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i]) {
                            mChoices.add(i);
                        }
                    }
                }
                // Posted to the view's message queue, so the text changes after the dialog
                // callback returns.
                edit.post(new Runnable() {
                    @Override
                    public void run() {
                        showChoices();
                    }
                });
            }

            @Override
            public void onClickNegativeButton(ListDialogFragment dialog, DialogInterface dialogInterface, int which) {
            }
        };
        // Multi choice passes the current index list to the dialog; single choice passes the first
        // index, or -1 when none is chosen.
        if (mIsMultiChoice) {
            onHandleSelection(getActivity(), hint, mOptions, mChoices, callback);
        } else {
            onHandleSelection(getActivity(), hint, mOptions, mChoices.isEmpty() ? -1 : mChoices.get(0), callback);
        }
    }

    protected void showChoices() {
        List<String> names = new ArrayList<>();
        // Example: choices [0, 2] over options A, B, C show "A, C".
        for (int index : mChoices) {
            names.add(mOptions.get(index));
        }
        edit.setText(TextUtils.join(", ", names));
    }

    /**
     * The chosen indexes in the option list.
     */
    public List<Integer> getChoices() {
        // Returns a copy, so callers cannot change the field's choices.
        return new ArrayList<>(mChoices);
    }

    /**
     * The chosen value, or the chosen values joined by commas; "" when nothing is chosen.
     */
    @Override
    public String getValue() {
        List<String> values = new ArrayList<>();
        for (int index : mChoices) {
            // Uses the same indexes on mValues. For example, choices [0, 2] with values x, y, z
            // give "x,z", joined by commas without spaces.
            values.add(mValues.get(index));
        }
        return TextUtils.join(",", values);
    }
}
