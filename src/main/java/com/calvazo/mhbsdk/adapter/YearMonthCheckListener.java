/*
 * Handles a tap on one year-month cell. It flips that cell's check flag, then sets the category's
 * all-select flag from every month in every year of that category. Finally it refreshes the
 * adapter-wide state and redraws the expandable list. It holds the month list of one year and the
 * category's index in the adapter's list, and reads the adapter's package-visible dataList and
 * allSelected fields directly.
 */
package com.calvazo.mhbsdk.adapter;

import com.calvazo.mhbsdk.domain.DataYearMonth;
import com.calvazo.mhbsdk.domain.MedicalDataHistory;
import com.calvazo.mhbsdk.domain.MedicalInfoData;

import java.util.List;

/**
 * Year-month checkbox listener
 */
final class YearMonthCheckListener implements YearMonthGridAdapter.YearMonthClickListener {
    private int categoryIndex;
    /**
     * Raw list of DataYearMonth items for one year; elements are cast when used.
     */
    private List dataList;
    private MedicalDataAdapter adapter;

    YearMonthCheckListener(final MedicalDataAdapter aMedicalDataAdapter, final List aDataYearMonthList, final int aPosition) {
        adapter = aMedicalDataAdapter;
        dataList = aDataYearMonthList;
        categoryIndex = aPosition;
    }

    @Override
    public final void onItemClick(final int Position) {
        // Only the element at Position is toggled; a Position outside the list leaves everything
        // unchanged and skips the refresh.
        for (int i = 0; i < dataList.size(); i++) {
            if (i == Position) {
                ((DataYearMonth) dataList.get(i)).setCheck(!((DataYearMonth) dataList.get(i)).getCheck());
                if (adapter.dataList != null && adapter.dataList.size() > 0) {
                    // The category is all-select only when no month anywhere in it is unchecked;
                    // for example, checking the last unchecked month of a two-year category brings
                    // count to 0 and sets the flag true.
                    int count = 0;
                    final MedicalInfoData medicalInfoData = adapter.dataList.get(categoryIndex);
                    final List<MedicalDataHistory> medicalDataHistoryList = medicalInfoData.getoDataHistory();
                    if (medicalDataHistoryList != null && medicalInfoData.getoDataHistory().size() > 0) {
                        for (final MedicalDataHistory medicalDataHistory : medicalInfoData.getoDataHistory()) {
                            final List<DataYearMonth> dataYearMonthList = medicalDataHistory.getDataYearMonthList();
                            if (dataYearMonthList != null && dataYearMonthList.size() > 0) {
                                for (final DataYearMonth dataYearMonth : medicalDataHistory.getDataYearMonthList()) {
                                    if (!dataYearMonth.getCheck()) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    if (count > 0) {
                        adapter.dataList.get(categoryIndex).setAllSelect(false);
                    } else {
                        adapter.dataList.get(categoryIndex).setAllSelect(true);
                    }
                }
                // Same order as the adapter's own click handler: recompute the global flag,
                // repaint the outer button from it, then redraw.
                adapter.updateAllSelected();
                adapter.updateAllButton(!adapter.allSelected);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
