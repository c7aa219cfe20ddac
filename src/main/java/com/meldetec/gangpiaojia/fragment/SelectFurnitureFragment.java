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

/**
 * Checkbox grid of furniture tags, two per row. The list passed in is edited in place, so the
 * caller sees the selection in its own list.
 */
public class SelectFurnitureFragment extends BaseFragment {
    private static String TAG = "SelectFurnitureFragment";

    protected List<Integer> mFurnitureIds = new ArrayList<>();
    protected String mTitle = null;

    public static SelectFurnitureFragment getInstance(String title, List<Integer> furnitureIds) {
        SelectFurnitureFragment frag = new SelectFurnitureFragment();
        // Keeps the caller's list reference. Every toggle changes that list directly.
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
        // field_height in pixels sets the height of both each cell and each row.
        float height = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.field_height);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tag tag = (Tag) view.getTag();
                // Toggles membership. An absent id is added and its box checked. A present id is
                // removed and its box unchecked.
                if (mFurnitureIds.indexOf(tag.id) == -1) {
                    mFurnitureIds.add(tag.id);
                    ((ImageView)view.findViewById(R.id.img_checkbox)).setSelected(true);
                } else {
                    // Removing at the index found avoids the remove(int) / remove(Object) overload
                    // choice on a List<Integer>.
                    mFurnitureIds.remove(mFurnitureIds.indexOf(tag.id));
                    ((ImageView)view.findViewById(R.id.img_checkbox)).setSelected(false);
                }
            }
        };

        List<Tag> furnitureTags = Util.getTagGroup().furniture;
        // Steps by two, one row per pair. With 5 tags the rows are (0,1), (2,3), (4), so the last
        // row holds one cell.
        for	(int i=0; i< furnitureTags.size(); i+=2) {

            LinearLayout row = new LinearLayout(getView().getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Weight sum 2 with zero-width cells of weight 1 gives each cell half the row. A lone
            // last cell therefore stays half width.
            row.setWeightSum(2.f);

            Tag f1 = furnitureTags.get(i);
            View cell1 = inflater.inflate(R.layout.cell_furniture, row, false);
            if (f1.icon != null && f1.icon.url != null) {
                Picasso.with(MyApplication.getAppContext()).load(f1.icon.url).into((ImageView) cell1.findViewById(R.id.img));
            } else {
                ((ImageView) cell1.findViewById(R.id.img)).setImageDrawable(null);
            }
            ((TextView) cell1.findViewById(R.id.txt_title)).setText(f1.name);
            ((ImageView)cell1.findViewById(R.id.img_checkbox)).setSelected(mFurnitureIds.contains(f1.id));
            // The shared listener reads this tag back to find which id to toggle.
            cell1.setTag(f1);
            cell1.setOnClickListener(listener);
            row.addView(cell1, new LinearLayout.LayoutParams(0, (int) height, 1.f));

            if (furnitureTags.size() > i + 1) {
                Tag f2 = furnitureTags.get(i+1);
                View cell2 = inflater.inflate(R.layout.cell_furniture, row, false);
                if (f2.icon != null && f2.icon.url != null) {
                    Picasso.with(MyApplication.getAppContext()).load(f2.icon.url).into((ImageView) cell2.findViewById(R.id.img));
                } else {
                    ((ImageView) cell2.findViewById(R.id.img)).setImageDrawable(null);
                }
                ((TextView) cell2.findViewById(R.id.txt_title)).setText(f2.name);
                ((ImageView)cell2.findViewById(R.id.img_checkbox)).setSelected(mFurnitureIds.contains(f2.id));
                cell2.setTag(f2);
                cell2.setOnClickListener(listener);
                row.addView(cell2, new LinearLayout.LayoutParams(0, (int) height, 1.f));
            }

            mLayoutContent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));
        }
    }

    @Override
    public String getTitle() {
        return mTitle != null ? mTitle : super.getTitle();
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
    }
}
