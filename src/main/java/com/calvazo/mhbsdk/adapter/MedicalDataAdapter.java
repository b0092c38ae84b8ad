/*
 * Drives a two-level expandable list of medical-data categories: each MedicalInfoData is a group
 * row, and its single child row lays out one block per year with a non-blank name, each block
 * holding a grid of year-month cells run by YearMonthGridAdapter and YearMonthCheckListener.
 * Selection state lives in the model, not the views: the category allSelect flags and the
 * DataYearMonth check flags are read on every bind. So each click handler changes the model and
 * then calls notifyDataSetChanged to redraw. The adapter-wide allSelected field and the outside
 * all-check button mirror whether everything is checked. Each caller first recomputes that with
 * updateAllSelected and then repaints the button with updateAllButton.
 */
package com.calvazo.mhbsdk.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvazo.mhbsdk.R;
import com.calvazo.mhbsdk.domain.DataYearMonth;
import com.calvazo.mhbsdk.domain.MedicalDataHistory;
import com.calvazo.mhbsdk.domain.MedicalInfoData;

import java.util.List;

/**
 * 就醫資料清單 Adapter
 */
public final class MedicalDataAdapter extends BaseExpandableListAdapter {
    /**
     * Stored as passed in, without copying, and read directly by YearMonthCheckListener;
     * getDataList returns this same list, so the flags set here are visible to whoever supplied
     * it.
     */
    List<MedicalInfoData> dataList;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Keyed by group position; each bind overwrites the entry with the current row's arrow, and
     * the value is read back at once to set the arrow image.
     */
    private SparseArray<ImageView> imageViews;
    /**
     * True when updateAllSelected finds no unchecked year-month in any category that lacks the
     * all-select flag; package-visible so YearMonthCheckListener can read it.
     */
    boolean allSelected;
    /**
     * Global select-all button outside the list; this class only restyles it, through
     * updateAllButton.
     */
    private TextView allCheckButton;

    /**
     * allSelected starts false whatever the incoming check flags say, so it and the outer button
     * reflect the model only after updateAllSelected or updateAllButton first runs.
     */
    public MedicalDataAdapter(final Activity aActivity, final List<MedicalInfoData> aDataList, final TextView aTextButton) {
        inflater = LayoutInflater.from(aActivity);
        this.dataList = aDataList;
        this.activity = aActivity;
        imageViews = new SparseArray<ImageView>();
        this.allSelected = false;
        this.allCheckButton = aTextButton;
    }

    public final List<MedicalInfoData> getDataList() {
        return this.dataList;
    }

    @Override
    public final Object getGroup(final int aGroupPosition) {
        return dataList.get(aGroupPosition);
    }

    @Override
    public final int getGroupCount() {
        return dataList.size();
    }

    @Override
    public final long getGroupId(final int aGroupPosition) {
        return aGroupPosition;
    }

    /**
     * Recycles the row through GroupHolder, then colours the two mode labels from the model. In
     * all-select mode the all-choice label is blue. Otherwise the item-by-item label is blue only
     * if at least one year-month is checked, and both labels are grey when none is.
     */
    @Override
    public final View getGroupView(final int aGroupPosition, final boolean isExpanded, View aConvertView, ViewGroup aParent) {
        GroupHolder holder = null;
        if (aConvertView == null) {
            aConvertView = inflater.inflate(R.layout.medical_data_list_group, aParent, false);
            holder = new GroupHolder();
            holder.categoryName = aConvertView.findViewById(R.id.nhisdk_data_production_category_name);
            holder.allChoiceButton = aConvertView.findViewById(R.id.nhisdk_data_production_all_choice_btn);
            holder.itemByItemButton = aConvertView.findViewById(R.id.nhisdk_data_production_item_by_item_btn);
            holder.arrowImage = aConvertView.findViewById(R.id.nhisdk_data_production_arrow_image);
            aConvertView.setTag(holder);
        } else {
            holder = (GroupHolder) aConvertView.getTag();
        }

        holder.categoryName.setText(dataList.get(aGroupPosition).getoCtgyName());
        if (dataList.get(aGroupPosition).isAllSelect()) {
            holder.allChoiceButton.setTextColor(activity.getResources().getColor(R.color.color_bottom_blue));
            holder.itemByItemButton.setTextColor(Color.GRAY);
            // In both branches the item-by-item label is hidden when no year in the category has a
            // non-blank name.
            List<MedicalDataHistory> medicalDataHistoryList = dataList.get(aGroupPosition).getoDataHistory();
            setYearTextVisibility(holder.itemByItemButton, medicalDataHistoryList);
        } else {
            boolean checkFlag = false;
            List<MedicalDataHistory> medicalDataHistoryList = dataList.get(aGroupPosition).getoDataHistory();
            setYearTextVisibility(holder.itemByItemButton, medicalDataHistoryList);
            if (medicalDataHistoryList != null && medicalDataHistoryList.size() > 0) {
                // The first checked month of any year sets checkFlag and later ones leave it true;
                // for example, two years with months [off, on] and [off] give true, so the
                // item-by-item label turns blue.
                for (final MedicalDataHistory medicalDataHistory : medicalDataHistoryList) {
                    if (medicalDataHistory != null && medicalDataHistory.getDataYearMonthList() != null && medicalDataHistory.getDataYearMonthList().size() > 0) {
                        for (final DataYearMonth dataYearMonth : medicalDataHistory.getDataYearMonthList()) {
                            if (dataYearMonth.getCheck() && !checkFlag) {
                                checkFlag = true;
                            }
                        }
                    }
                }
            }
            if (checkFlag) {
                holder.allChoiceButton.setTextColor(Color.GRAY);
                holder.itemByItemButton.setTextColor(activity.getResources().getColor(R.color.color_bottom_blue));
            } else {
                holder.allChoiceButton.setTextColor(Color.GRAY);
                holder.itemByItemButton.setTextColor(Color.GRAY);
            }
        }
        // The arrow follows the isExpanded value passed in by the list, not any stored state.
        imageViews.put(aGroupPosition, holder.arrowImage);
        if (isExpanded) {
            imageViews.get(aGroupPosition).setImageResource(R.drawable.number_arrow_up_icon_size);
        } else {
            imageViews.get(aGroupPosition).setImageResource(R.drawable.number_arrow_down_icon_size);
        }
        return aConvertView;
    }

    /**
     * A group's one child stands for the whole category, so it returns the same MedicalInfoData as
     * getGroup.
     */
    @Override
    public final Object getChild(final int aGroupPosition, final int aChildPosition) {
        return dataList.get(aGroupPosition);
    }

    @Override
    public final long getChildId(final int aGroupPosition, final int aChildPosition) {
        return aGroupPosition;
    }

    @Override
    public final int getChildrenCount(final int aGroupPosition) {
        // Exactly one child per group, because that child view holds all of the category's years
        // at once.
        return 1;
    }

    /**
     * Rebuilds the child content on every bind: it styles the category's all-check button, wires
     * its click, clears the dynamic layout, and inflates one block per history entry whose year
     * has a name.
     */
    @Override
    public final View getChildView(final int groupPosition, final int aChildPosition, final boolean aLastChild, View aConvertView, ViewGroup aParent) {
        final int topLevelGroupPosition = groupPosition;
        ChildHolder holder;
        if (aConvertView == null) {
            aConvertView = inflater.inflate(R.layout.medical_data_list_child, aParent, false);
            holder = new ChildHolder();
            holder.hintText = aConvertView.findViewById(R.id.nhisdk_data_list_child_hint_txt);
            holder.dynamicLayout = aConvertView.findViewById(R.id.nhisdk_data_list_child_dynamic_layout);
            holder.allCheckButton = aConvertView.findViewById(R.id.nhisdk_data_list_child_all_check_btn);
            aConvertView.setTag(holder);
        } else {
            holder = (ChildHolder) aConvertView.getTag();
        }
        // A filled background with white text means the category is all-selected; an outlined
        // background with grey text means it is not.
        holder.allCheckButton.setBackgroundResource(dataList.get(topLevelGroupPosition).isAllSelect() ? R.drawable.nhisdk_medical_dynamin_grid_check_bg : R.drawable.nhisdk_data_production_all_check_bg);
        holder.allCheckButton.setTextColor((dataList.get(topLevelGroupPosition).isAllSelect()) ? activity.getResources().getColor(android.R.color.white) : activity.getResources().getColor(android.R.color.darker_gray));

        holder.allCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category flag flips, and every month of every year is forced to the new
                // value, so a partly checked category becomes fully checked on the first click;
                // for example, flag false with months [on, off] becomes flag true with months [on,
                // on].
                boolean isAllSelect = dataList.get(topLevelGroupPosition).isAllSelect();
                dataList.get(topLevelGroupPosition).setAllSelect(!isAllSelect);
                List<MedicalDataHistory> historyList = dataList.get(topLevelGroupPosition).getoDataHistory();
                // With no history only the flag flips; the view and the global state follow it too.
                if (historyList != null && historyList.size() > 0) {
                    for (final MedicalDataHistory medicalDataHistory : historyList) {
                        if (medicalDataHistory != null && medicalDataHistory.getDataYearMonthList() != null && medicalDataHistory.getDataYearMonthList().size() > 0) {
                            for (final DataYearMonth dataYearMonth : medicalDataHistory.getDataYearMonthList()) {
                                dataYearMonth.setCheck(!isAllSelect);
                            }
                        }
                    }
                }
                // The global state is recomputed first, because updateAllButton takes the opposite
                // of it as its "not all selected" argument.
                updateAllSelected();
                updateAllButton(!allSelected);
                notifyDataSetChanged();
            }
        });

        // Recycled child views still hold the year blocks from their last bind, so they are
        // removed before new ones are added.
        holder.dynamicLayout.removeAllViews();
        List<MedicalDataHistory> medicalDataHistoryList = this.dataList.get(topLevelGroupPosition).getoDataHistory();
        int count = 0;
        if (medicalDataHistoryList != null && medicalDataHistoryList.size() > 0) {
            for (MedicalDataHistory medicalDataHistory : medicalDataHistoryList) {
                // Years whose name is null or empty get no block and are not counted;
                // setYearTextVisibility uses the same test.
                if (medicalDataHistory.getoYear() == null || medicalDataHistory.getoYear().equals("")) {
                    continue;
                }
                count++;
                ViewGroup layoutRoot = holder.dynamicLayout;
                addDynamicLinearLayout(layoutRoot, medicalDataHistory.getoYear(), medicalDataHistory.getDataYearMonthList(), topLevelGroupPosition);
            }
        }
        // The hint shows only when at least one year block was added.
        if (count == 0) {
            holder.hintText.setVisibility(View.GONE);
        } else {
            holder.hintText.setVisibility(View.VISIBLE);
        }
        return aConvertView;
    }

    @Override
    public final boolean isChildSelectable(final int aGroupPosition, final int aChildPosition) {
        // Child rows are not selectable as a whole; all taps go to the buttons and grid cells
        // inside them.
        return false;
    }

    /**
     * Group view holder
     */
    static final class GroupHolder {
        private TextView categoryName;
        private TextView allChoiceButton;
        private TextView itemByItemButton;
        private ImageView arrowImage;
    }

    /**
     * Child view holder
     */
    static final class ChildHolder {
        private TextView hintText;
        private LinearLayout dynamicLayout;
        private TextView allCheckButton;
    }

    /**
     * 動態新增出年度嵌套月
     *
     * @param aLayoutRoot                  View
     * @param aItemText                    年
     * @param aDataYearMonthArrayList      List<DataYearMonth>
     * @param aCategoryPosition            類別的位置
     */
    private void addDynamicLinearLayout(final ViewGroup aLayoutRoot, final String aItemText, List<DataYearMonth> aDataYearMonthArrayList, final int aCategoryPosition) {
        // Each year gets its own YearMonthGridAdapter over that year's month list. Its listener
        // also knows the category index, so a tap on a cell can re-evaluate the whole category.
        LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final View vChild_item_dynamic_layout = activity.getLayoutInflater().inflate(R.layout.medical_data_dynamin_item, null);
        final LinearLayout vItem_layout = vChild_item_dynamic_layout.findViewById(R.id.nhisdk_data_list_child_dynamic_item_layout);
        final TextView vItem_year_text = vChild_item_dynamic_layout.findViewById(R.id.nhisdk_data_list_child_dynamic_item_year);
        final GridView vItem_grid_view = vChild_item_dynamic_layout.findViewById(R.id.nhisdk_data_list_child_dynamic_item_grid_view);

        // The label is the year text followed by the localized year suffix string.
        vItem_year_text.setText(aItemText + activity.getString(R.string.nhisdk_data_production_year_txt));
        YearMonthGridAdapter vAdapter = new YearMonthGridAdapter(activity, aDataYearMonthArrayList);
        vAdapter.setListener(new YearMonthCheckListener(this, aDataYearMonthArrayList, aCategoryPosition));

        vItem_grid_view.setAdapter(vAdapter);
        vItem_layout.setLayoutParams(vParams);
        aLayoutRoot.addView(vChild_item_dynamic_layout);
    }

    /**
     * 更新全部按鈕
     */
    final void updateAllButton(final boolean aUnAllSelect) {
        // The argument is inverted: true means not all is selected and gives the outlined style
        // with allSelected false, while false gives the filled style with allSelected true.
        allCheckButton.setBackgroundResource(!aUnAllSelect ? R.drawable.nhisdk_medical_dynamin_grid_check_bg : R.drawable.nhisdk_data_production_all_check_bg);
        allCheckButton.setTextColor((!aUnAllSelect) ? activity.getResources().getColor(android.R.color.white) : activity.getResources().getColor(android.R.color.darker_gray));
        this.allSelected = !aUnAllSelect;
    }

    /**
     * 更新allSelected
     */
    final void updateAllSelected() {
        // Counts unchecked items only in categories without the all-select flag, so a flagged
        // category is skipped even if its months are unchecked. A year with a null or empty month
        // list counts as one unchecked item. Example: one unflagged category with months [on, off]
        // and a second year with no months gives count 2, so allSelected is false; a null or empty
        // dataList gives count 0, so it is true.
        int count = 0;
        if (this.dataList != null && dataList.size() > 0) {
            for (MedicalInfoData medicalInfoData : dataList) {
                if (medicalInfoData.isAllSelect()) {
                    continue;
                }
                if (medicalInfoData.getoDataHistory() != null && medicalInfoData.getoDataHistory().size() > 0) {
                    for (final MedicalDataHistory medicalDataHistory : medicalInfoData.getoDataHistory()) {
                        if (medicalDataHistory.getDataYearMonthList() != null && medicalDataHistory.getDataYearMonthList().size() > 0) {
                            for (final DataYearMonth dataYearMonth : medicalDataHistory.getDataYearMonthList()) {
                                if (!dataYearMonth.getCheck()) { //把未選的年月總和拿出來
                                    count += 1;
                                }
                            }
                        } else {
                            count += 1;
                        }
                    }
                }
            }
        }
        if (count == 0) {
            this.allSelected = true;
        } else {
            this.allSelected = false;
        }
    }

    /**
     * 更新當下全選
     */
    public final void toggleAllItems() {
        // Inverts the whole selection. If everything was selected, every category flag and month
        // is cleared; otherwise all are set. allSelected keeps its pre-toggle value through the
        // loop, so every category goes the same way.
        updateAllSelected();
        if (this.dataList != null && dataList.size() > 0) {
            for (final MedicalInfoData medicalInfoData : this.dataList) {
                if (allSelected) {
                    medicalInfoData.setAllSelect(false);
                } else {
                    medicalInfoData.setAllSelect(true);
                }
                if (medicalInfoData.getoDataHistory() != null && medicalInfoData.getoDataHistory().size() > 0) {
                    for (final MedicalDataHistory medicalDataHistory : medicalInfoData.getoDataHistory()) {
                        if (medicalDataHistory.getDataYearMonthList() != null && medicalDataHistory.getDataYearMonthList().size() > 0) {
                            for (final DataYearMonth dataYearMonth : medicalDataHistory.getDataYearMonthList()) {
                                if (allSelected) {       //若全選,則把所有checkbox設置為false
                                    dataYearMonth.setCheck(false);
                                } else {
                                    dataYearMonth.setCheck(true);
                                }
                            }
                        }
                    }
                }
            }
            // Passing the old allSelected as the "not all selected" argument flips it: a list that
            // was fully selected gets the outlined style and false. With an empty list this step
            // is skipped, but the redraw below still runs.
            updateAllButton(allSelected);
        }
        notifyDataSetChanged();
    }

    public final boolean isAllSelected() {
        return this.allSelected;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the label keeps its space. It is hidden when the list is
     * null or empty or when every entry's year is null or empty; for example, two entries with
     * blank years give nullCount 2, equal to the size, so it is hidden, and one named year makes
     * it visible.
     */
    private static void setYearTextVisibility(TextView aItemByItemTextView, List<MedicalDataHistory> aMedicalDataHistoryList) {
        boolean allNull = false;
        if (aMedicalDataHistoryList != null && aMedicalDataHistoryList.size() > 0) {
            int nullCount = 0;
            for (MedicalDataHistory history : aMedicalDataHistoryList) {
                String year = history.getoYear();
                if (year == null || year.equals("")) {
                    nullCount++;
                }
            }
            if (nullCount == aMedicalDataHistoryList.size()) {
                allNull = true;
            }
        } else {
            allNull = true;
        }
        if (allNull) {
            aItemByItemTextView.setVisibility(View.INVISIBLE);
        } else {
            aItemByItemTextView.setVisibility(View.VISIBLE);
        }
    }
}
