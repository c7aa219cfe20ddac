/*
 * A form field choosing a province and then a city within it, both from the tag lists in
 * Util.getTagGroup(). getView inflates once and wires both EditTexts to list choices through
 * onHandleSelection. On every call it then syncs the texts with the current ids, and resets any id
 * it cannot find to -1. getValue turns the two ids into "provinceId,cityId", with -1 standing for
 * unset.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.util.ListDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CityFieldModel extends FieldModel {

    public String hint;

    /**
     * -1 means unset. Ids passed to the constructor are checked against the tag lists in getView.
     */
    public int mProvinceId = -1;
    public int mCityId = -1;

    protected EditText mEditProvince;
    protected EditText mEditCity;


    public CityFieldModel(String fieldName, String hint) {
        super(fieldName);
        this.hint = hint;
    }

    public CityFieldModel(String fieldName, String hint, int provinceId, int cityId) {
        super(fieldName);
        this.hint = hint;
        this.mProvinceId = provinceId;
        this.mCityId = cityId;
    }

    @Override
    public String getValue() {
        // Only when both are unset is the result empty. For example, province 12 with no city
        // gives "12,-1".
        if (mProvinceId == -1 && mCityId == -1) {
            return "";
        } else {
            return String.format("%d,%d", mProvinceId, mCityId);
        }
    }

    @Override
    public View getView(ViewGroup parent) {

        // Rebuilt on every call, though only the listeners made on the first call use it.
        final List<String> provinceOptions = Util.getTagNames(Util.getTagGroup().province);

        if (view == null) {
            view = inflater.inflate(R.layout.field_city, parent, false);

            TextView txtHint = (TextView) view.findViewById(R.id.txt_hint);
            txtHint.setText(hint);

            mEditProvince = (EditText) view.findViewById(R.id.edit_province);
            mEditCity = (EditText) view.findViewById(R.id.edit_city);

            mEditProvince.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHandleSelection(getActivity(), null, provinceOptions, new ListDialogFragment.ListDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selectionList, int which) {
                            // A city belongs to one province, so picking another province clears it.
                            final boolean clearCity = mProvinceId != Util.getTagGroup().province.get(which).id;
                            // The cleared city goes back to -1, and the posted runnable empties
                            // its text.
                            if (clearCity) {
                                mCityId = -1;
                            }
                            mProvinceId = Util.getTagGroup().province.get(which).id;
                            mEditProvince.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditProvince.setText(provinceOptions.get(which));
                                    if (clearCity) {
                                        mEditCity.setText("");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onClickNegativeButton(ListDialogFragment dialog, DialogInterface dialogInterface, int which) {

                        }
                    });
                }
            });

            mEditCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The city list opens only once a province is chosen. It lists the cities
                    // whose parent_id equals that province's id.
                    if (mProvinceId != -1) {
                        final List<Tag> cityTags = new ArrayList<>();
                        final List<String> cityOptions = new ArrayList<>();

                        Tag province = Util.getTagById(Util.getTagGroup().province, mProvinceId);
                        // cityTags and cityOptions are filled in the same loop, so the index which
                        // points to the same city in both.
                        for (Tag tag : Util.getTagGroup().city) {
                            if (tag.parent_id == province.id) {
                                cityTags.add(tag);
                                cityOptions.add(tag.name);
                            }
                        }
                        onHandleSelection(getActivity(), null, cityOptions, new ListDialogFragment.ListDialogFragmentCallback() {
                            @Override
                            public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selectionList, int which) {
                                mCityId = cityTags.get(which).id;
                                mEditCity.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mEditCity.setText(cityOptions.get(which));
                                    }
                                });
                            }

                            @Override
                            public void onClickNegativeButton(ListDialogFragment dialog, DialogInterface dialogInterface, int which) {

                            }
                        });
                    }
                }
            });
        }

        // Runs on every call, not only the first, so it reapplies texts from the current ids. The
        // city is checked before the province, so a province reset to -1 below leaves a found city
        // id in place; province 9 unknown with city 40 known yields "-1,40".
        if (mProvinceId > 0 && mCityId > 0) {
            Tag city = Util.getTagById(Util.getTagGroup().city, mCityId);
            if (city != null) {
                mEditCity.setText(city.name);
            } else {
                mCityId = -1;
            }
        }

        // An unknown province id becomes -1, which also keeps the city picker closed.
        if (mProvinceId > 0) {
            Tag tag = Util.getTagById(Util.getTagGroup().province, mProvinceId);
            if (tag == null) {
                mProvinceId = -1;
            } else {
                mEditProvince.setText(tag.name);
            }
        }

        return view;
    }
}
