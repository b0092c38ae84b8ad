/*
 * Runs on a worker thread after the server reply has been parsed into the activity's
 * medicalInfoList. It reveals the select-all button, then gives every history a list of unchecked
 * month entries built from its month strings, and clears each item's select-all flag. It then
 * builds the adapter on the UI thread and styles the select-all text from the adapter's state.
 * With no data it shows a no-data message instead. View work is posted through runOnUiThread,
 * while the list preparation stays on this thread.
 */
package com.calvazo.mhbsdk;

import android.view.View;

import com.calvazo.mhbsdk.adapter.MedicalDataAdapter;
import com.calvazo.mhbsdk.domain.DataYearMonth;
import com.calvazo.mhbsdk.domain.MedicalDataHistory;
import com.calvazo.mhbsdk.domain.MedicalInfoData;
import com.calvazo.mhbsdk.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

final class ProductionListLoader implements Runnable {

    ProductionListLoader(ProductionResponseCallback callback) {

        owner = callback;
    }

    public final void run() {
        // A null or empty list takes the no-data branch at the end.
        if (
                owner.owner.medicalInfoList != null
                        && owner.owner.medicalInfoList.size() > 0) {


            owner.owner.runOnUiThread(new Runnable() {
                {
                    // The initializer stores the outer loader, so the posted task reaches the
                    // activity through owner.owner.owner.
                    owner = ProductionListLoader.this;
                }

                public final void run() {
                    owner.owner.owner.allCheckButton.setVisibility(View.VISIBLE);
                }
                private ProductionListLoader owner;
            });


            for (final MedicalInfoData data : owner.owner.medicalInfoList) {
                if (data.getoDataHistory() == null
                        || data.getoDataHistory().size() <= 0) {

                } else {
                    for (MedicalDataHistory history : data.getoDataHistory()) {
                        // Each history gets a fresh list that replaces any earlier one, so a
                        // reload resets every month check to false. A history without months gets
                        // an empty list.
                        List<DataYearMonth> dtoList = new ArrayList<DataYearMonth>();
                        if (history.getoMonth() == null
                                || history.getoMonth().size() <= 0) {

                        } else {
                            for (String m : history.getoMonth()) {
                                DataYearMonth yearMonth = new DataYearMonth();
                                yearMonth.setYearMonth(m);
                                yearMonth.setCheck(Boolean.valueOf(false));
                                dtoList.add(yearMonth);


                            }
                        }
                        history.setDataYearMonthList(dtoList);
                    }
                    // Only items that have history get an explicit false flag; all other items
                    // keep the value the parser gave them.
                    data.setAllSelect(Boolean.valueOf(false));
                }
            }

            owner.owner.runOnUiThread(new Runnable() {
                {
                    owner = ProductionListLoader.this;
                }

                public final void run() {
                    // This task is posted after the loop, so the adapter receives fully prepared
                    // month lists, and it runs after the earlier visibility task.
                    owner.owner.owner.adapter = new MedicalDataAdapter(
                            owner.owner.owner.activity
                            , owner.owner.owner.medicalInfoList
                            , owner.owner.owner.allCheckText
                    );
                    owner.owner.owner.expandableListView.setAdapter(owner.owner.owner.adapter);

                    // Gray text on the plain background marks the unselected state, and white text
                    // on the check background marks the all-selected state.
                    if (!owner.owner.owner.adapter.isAllSelected()) {
                        owner.owner.owner.allCheckText.setBackgroundResource(R.drawable.nhisdk_data_production_all_check_bg);
                        owner.owner.owner.allCheckText.setTextColor(owner.owner.owner.activity.getResources().getColor(android.R.color.darker_gray));
                    } else {
                        owner.owner.owner.allCheckText.setBackgroundResource(R.drawable.nhisdk_medical_dynamin_grid_check_bg);
                        owner.owner.owner.allCheckText.setTextColor(owner.owner.owner.activity.getResources().getColor(android.R.color.white));
                    }
                }

                private ProductionListLoader owner;
            });
        } else {
            owner.owner.runOnUiThread(new Runnable() {
                {
                    owner = ProductionListLoader.this;
                }

                public final void run() {
                    DialogHelper.showMessage(
                            owner.owner.owner.activity
                            , owner.owner.owner.getString(R.string.nhisdk_data_production_dialog_no_data)
                            , owner.owner.owner.getString(R.string.nhisdk_data_production_dialog_ok)
                            , new DismissDialogListener(owner.owner.owner)
                    );
                }
                private ProductionListLoader owner;
            });
        }
        // Runs on this worker thread in both branches, right after the tasks are posted, so the
        // progress dialog that the callback showed closes whether or not data arrived.
        owner.owner.progressDialog.dismiss();
    }

    private ProductionResponseCallback owner;
}
