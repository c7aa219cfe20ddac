/*
 * Builds a two-column grid of checkable furniture tags and records the user's choices as tag ids.
 * The grid is built once in configUI from Util.getTagGroup().furniture; each cell's checkbox
 * starts selected if its id is already in mFurnitureIds. One shared click listener reads the Tag
 * stored on the tapped cell and toggles its id in mFurnitureIds and its checkbox state.
 * getInstance stores the caller's list by reference, so toggles edit that same list in place and
 * nothing else carries the selection back.
 */
package com.meldetec.gangpiaojia.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectFurnitureFragment extends BaseFragment {
    private static String TAG = "SelectFurnitureFragment";

    protected List<Integer> mFurnitureIds = new ArrayList<>();
    protected String mTitle = null;

    public static SelectFurnitureFragment getInstance(String title, List<Integer> furnitureIds) {
        SelectFurnitureFragment frag = new SelectFurnitureFragment();
        // Kept as the same list object, not a copy, so the caller sees every toggle made on this
        // screen.
        frag.mFurnitureIds = furnitureIds;
        frag.mTitle = title;
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_select_furniture;
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void configUI() {
        super.configUI();
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int height = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.field_height);

        // One listener serves every cell; it identifies the furniture from the Tag that configUI
        // set on the cell.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tag tag = (Tag) view.getTag();
                // A missing id is added and its box checked; an id already present is removed and
                // its box unchecked.
                if (mFurnitureIds.indexOf(tag.id) == -1) {
                    mFurnitureIds.add(tag.id);
                    view.findViewById(R.id.img_checkbox).setSelected(true);
                } else {
                    // Removes by the position found through indexOf, so exactly one matching entry
                    // goes whatever the boxed type of the id.
                    mFurnitureIds.remove(mFurnitureIds.indexOf(tag.id));
                    view.findViewById(R.id.img_checkbox).setSelected(false);
                }
            }
        };

        List<Tag> furnitureTags = Util.getTagGroup().furniture;
        // Steps by two, one row per pair; five tags give rows (0,1), (2,3) and (4), and the last
        // row holds a single cell.
        for	(int i=0; i< furnitureTags.size(); i+=2) {

            LinearLayout row = new LinearLayout(getView().getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 2 with weight 1 per cell makes each cell half the width, so a lone
            // last cell still takes only half the row.
            row.setWeightSum(2.f);

            Tag leftFurniture = furnitureTags.get(i);
            View leftCell = inflater.inflate(R.layout.cell_furniture, row, false);
            // A tag without an icon URL gets its image cleared instead of loaded through Picasso.
            if (leftFurniture.icon != null && leftFurniture.icon.url != null) {
                Picasso.with(MyApplication.getAppContext()).load(leftFurniture.icon.url).into((ImageView) leftCell.findViewById(R.id.img));
            } else {
                ((ImageView) leftCell.findViewById(R.id.img)).setImageDrawable(null);
            }
            ((TextView) leftCell.findViewById(R.id.txt_title)).setText(leftFurniture.name);
            // The starting check state comes from the ids passed in, so earlier choices show as
            // selected.
            leftCell.findViewById(R.id.img_checkbox).setSelected(mFurnitureIds.contains(leftFurniture.id));
            // The listener depends on this tag to know which furniture the cell stands for.
            leftCell.setTag(leftFurniture);
            leftCell.setOnClickListener(listener);
            row.addView(leftCell, new LinearLayout.LayoutParams(0, height, 1.f));

            // Only present when the list has an element after i, which fails only on the last row
            // of an odd count.
            if (furnitureTags.size() > i + 1) {
                Tag rightFurniture = furnitureTags.get(i+1);
                View rightCell = inflater.inflate(R.layout.cell_furniture, row, false);
                if (rightFurniture.icon != null && rightFurniture.icon.url != null) {
                    Picasso.with(MyApplication.getAppContext()).load(rightFurniture.icon.url).into((ImageView) rightCell.findViewById(R.id.img));
                } else {
                    ((ImageView) rightCell.findViewById(R.id.img)).setImageDrawable(null);
                }
                ((TextView) rightCell.findViewById(R.id.txt_title)).setText(rightFurniture.name);
                rightCell.findViewById(R.id.img_checkbox).setSelected(mFurnitureIds.contains(rightFurniture.id));
                rightCell.setTag(rightFurniture);
                rightCell.setOnClickListener(listener);
                row.addView(rightCell, new LinearLayout.LayoutParams(0, height, 1.f));
            }

            // Each row is appended to the content layout at the fixed field height.
            mLayoutContent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the base title when no title was given.
        return mTitle != null ? mTitle : super.getTitle();
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
    }
}
