/*
 * A form address field made of a country, then either a province (country code "china") or a Hong
 * Kong area plus a district within it (code "hong_kong"), and a free-text line. getView inflates
 * the layout once and makes each selector EditText open a list through onHandleSelection. Each
 * pick stores the chosen tag's id in a public field, then posts a text update to the view. On
 * first inflation it also fills the texts from ids given to the constructor. getValue combines
 * those ids with the line EditText, so it depends on getView having run. An id of 0 means
 * unchosen, and -1 marks the fields of the country not chosen.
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

public class AddressFieldModel extends FieldModel {

    public String hint;

    /**
     * Ids of tags from the lists in Util.getTagGroup(). The selection callbacks and the restore
     * step in getView keep them up to date.
     */
    public int mCountryId = 0;
    public int mProvinceId = 0;
    public int mHKAreaId = 0;
    public int mHK18AreaId = 0;
    /**
     * Only the starting text of the line EditText; the text is read back from the EditText, not
     * from this field.
     */
    public String line = "";

    protected EditText mEditCountry;
    protected EditText mEditProvince;
    protected EditText mEditHKArea;
    protected EditText mEditHK18Area;
    protected EditText mEditLine;

    public AddressFieldModel(String fieldName, String hint) {
        super(fieldName);
        this.hint = hint;
    }

    /**
     * The ids are taken in the order district, area, province, country, which is the reverse of
     * the field declarations.
     */
    public AddressFieldModel(String fieldName, String hint, int hk18AreaId, int hkAreaId, int provinceId, int countryId, String line) {
        super(fieldName);
        this.hint = hint;
        this.mHK18AreaId = hk18AreaId;
        this.mHKAreaId = hkAreaId;
        this.mProvinceId = provinceId;
        this.mCountryId = countryId;
        this.line = line;
    }

    /**
     * This needs getView to have run, since it reads mEditLine. It returns the line text only when
     * all of these hold: the country is non-zero, the line is non-empty, and either the province
     * is set or both HK ids are. Only ids above 0 count as set; -1 marks the fields of the other
     * country. The ids themselves are never returned.
     */
    @Override
    public String getValue() {
        // Example: country set with province 7, area -1 and district -1 fails both tests and
        // returns the line. Hong Kong with province -1, area 3 and district 0 passes the first
        // test but is caught by the second, giving "".
        if (mCountryId == 0 || mEditLine.getText().toString().length() == 0
                || (mProvinceId <= 0 && mHKAreaId <= 0)) {
            return "";
        } else if (mProvinceId <= 0 && mHK18AreaId <= 0) {
            return "";
        } else {
            return mEditLine.getText().toString();
        }
    }

    @Override
    public View getView(ViewGroup parent) {

        if (view == null) {
            // Everything below runs only on the first call; later calls return the cached view
            // unchanged.
            view = inflater.inflate(R.layout.field_address, parent, false);

            TextView txtHint = (TextView) view.findViewById(R.id.txt_hint);
            txtHint.setText(hint);

            mEditCountry = (EditText) view.findViewById(R.id.edit_area);
            mEditProvince = (EditText) view.findViewById(R.id.edit_province);
            mEditHKArea = (EditText) view.findViewById(R.id.edit_hk_area);
            mEditHK18Area = (EditText) view.findViewById(R.id.edit_hk_18_area);
            mEditLine = (EditText) view.findViewById(R.id.edit_line);
            mEditLine.setText(line);

            // The callbacks use the same index which for this name list and for the country tag
            // list, so both must stay in the same order.
            final List<String> countryOptions = Util.getTagNames(Util.getTagGroup().country);


            mEditCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHandleSelection(getActivity(), null, countryOptions, new ListDialogFragment.ListDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selectionList, int which) {
                            // The id is stored at once, but the text and visibility changes are
                            // posted to the view so they run on its UI thread.
                            mCountryId = Util.getTagGroup().country.get(which).id;
                            mEditCountry.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditCountry.setText(countryOptions.get(which));
                                    // Picking China hides the Hong Kong fields and sets their ids
                                    // to -1, so only the province counts in getValue. Picking Hong
                                    // Kong does the reverse for the province. Any other code
                                    // changes only the text and leaves every id as it was.
                                    if (Util.getTagGroup().country.get(which).code.equals("china")) {
                                        mEditProvince.setVisibility(View.VISIBLE);
                                        mEditHKArea.setVisibility(View.GONE);
                                        mEditHK18Area.setVisibility(View.GONE);
                                        mHKAreaId = -1;
                                        mHK18AreaId = -1;
                                    } else if (Util.getTagGroup().country.get(which).code.equals("hong_kong")) {
                                        mEditProvince.setVisibility(View.GONE);
                                        mEditHKArea.setVisibility(View.VISIBLE);
                                        mEditHK18Area.setVisibility(View.VISIBLE);
                                        mProvinceId = -1;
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


            final List<String> provinceOptions = Util.getTagNames(Util.getTagGroup().province);

            mEditProvince.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHandleSelection(getActivity(), null, provinceOptions, new ListDialogFragment.ListDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selectionList, int which) {
                            // A province pick changes no other id.
                            mProvinceId = Util.getTagGroup().province.get(which).id;
                            mEditProvince.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditProvince.setText(provinceOptions.get(which));
                                }
                            });
                        }

                        @Override
                        public void onClickNegativeButton(ListDialogFragment dialog, DialogInterface dialogInterface, int which) {

                        }
                    });
                }
            });



            final List<String> cityHKOptions = Util.getTagNames(Util.getTagGroup().city_hk);

            mEditHKArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHandleSelection(getActivity(), null, cityHKOptions, new ListDialogFragment.ListDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selectionList, int which) {
                            // A district belongs to one area, so picking another area clears it.
                            final boolean clearDistrict = mHKAreaId != Util.getTagGroup().city_hk.get(which).id;
                            // Clearing sets the district back to 0, the unset value. The posted
                            // runnable empties its text in the same step.
                            if (clearDistrict) {
                                mHK18AreaId = 0;
                            }
                            mHKAreaId = Util.getTagGroup().city_hk.get(which).id;
                            mEditHKArea.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditHKArea.setText(cityHKOptions.get(which));
                                    if (clearDistrict) {
                                        mEditHK18Area.setText("");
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



            mEditHK18Area.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The districts are rebuilt on each tap from those whose parent_id equals the
                    // current area id. With the area at 0 or -1, only districts whose parent_id
                    // equals that value are listed.
                    final List<Tag> districtTags = new ArrayList<>();
                    for (Tag tag : Util.getTagGroup().district_hk) {
                        if (tag.parent_id == mHKAreaId) {
                            districtTags.add(tag);
                        }
                    }
                    final List<String> districtOptions = Util.getTagNames(districtTags);
                    onHandleSelection(getActivity(), null, districtOptions, new ListDialogFragment.ListDialogFragmentCallback() {
                        @Override
                        public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selectionList, int which) {
                            // which indexes the filtered districtTags, not the full district list.
                            mHK18AreaId = districtTags.get(which).id;
                            mEditHK18Area.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditHK18Area.setText(districtOptions.get(which));
                                }
                            });
                        }

                        @Override
                        public void onClickNegativeButton(ListDialogFragment dialog, DialogInterface dialogInterface, int which) {

                        }
                    });
                }
            });




            // start initialization =====================

            if (mCountryId > 0) {
                // Restores the country chosen before. The existence check avoids an index lookup
                // for an id not in the list. Unlike a pick, this sets the other country's ids to 0
                // rather than -1. Because the change is posted, it runs after the restores below,
                // so they still see the constructor's ids.
                Tag tag = Util.getTagById(Util.getTagGroup().country, mCountryId);
                if (tag != null) {
                    final int index = Util.getIndexOfTagById(Util.getTagGroup().country, mCountryId);
                    mEditCountry.post(new Runnable() {
                        @Override
                        public void run() {
                            mEditCountry.setText(countryOptions.get(index));
                            if (Util.getTagGroup().country.get(index).code.equals("china")) {
                                mEditProvince.setVisibility(View.VISIBLE);
                                mEditHKArea.setVisibility(View.GONE);
                                mEditHK18Area.setVisibility(View.GONE);
                                mHKAreaId = 0;
                                mHK18AreaId = 0;
                            } else if (Util.getTagGroup().country.get(index).code.equals("hong_kong")) {
                                mEditProvince.setVisibility(View.GONE);
                                mEditHKArea.setVisibility(View.VISIBLE);
                                mEditHK18Area.setVisibility(View.VISIBLE);
                                mProvinceId = 0;
                            }
                        }
                    });
                }
            }

            // The province, area and district restores set their text directly rather than through
            // post.
            if (mProvinceId > 0) {
                Tag tag = Util.getTagById(Util.getTagGroup().province, mProvinceId);
                if (tag != null) {
                    int index = Util.getIndexOfTagById(Util.getTagGroup().province, mProvinceId);
                    mEditProvince.setText(provinceOptions.get(index));
                }
            }

            if (mHKAreaId > 0) {
                Tag tag = Util.getTagById(Util.getTagGroup().city_hk, mHKAreaId);
                if (tag != null) {
                    int index = Util.getIndexOfTagById(Util.getTagGroup().city_hk, mHKAreaId);
                    mEditHKArea.setText(cityHKOptions.get(index));
                }
            }

            if (mHK18AreaId > 0) {
                Tag tag = Util.getTagById(Util.getTagGroup().district_hk, mHK18AreaId);
                // Unlike picking, this matches the id against the full district list rather than
                // the districts of the chosen area.
                final List<String> districtOptions = Util.getTagNames(Util.getTagGroup().district_hk);
                if (tag != null) {
                    int index = Util.getIndexOfTagById(Util.getTagGroup().district_hk, mHK18AreaId);
                    mEditHK18Area.setText(districtOptions.get(index));
                }
            }
        }

        // Later calls return this cached view without restoring anything again.
        return view;
    }
}
