/*
 * Handles the confirm button. It checks whether the user picked anything in the adapter's list,
 * then either shows a reminder dialog or opens the detail screen with the selection. A selection
 * counts when an item with history has its select-all flag set, or when any history has at least
 * one checked month. The chosen data goes into a Bundle under keys produced by decodeText. The
 * detail screen is started for a result with the activity's detail request code, so the activity's
 * onActivityResult decides what happens next.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cipher.runtime.BlockCipher;
import com.calvazo.mhbsdk.domain.MedicalDataHistory;
import com.calvazo.mhbsdk.domain.DataYearMonth;
import com.calvazo.mhbsdk.domain.MedicalInfoData;
import com.calvazo.mhbsdk.util.DialogHelper;

import java.io.Serializable;
import java.util.List;

final class MakeSureClickListener implements android.view.View.OnClickListener {

    private static int keyList[] = {
    };
    MakeSureClickListener(MedicalDataProductionActivity medicalDataProductionActivity) {
        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(View view) {
        // Nothing happens until the adapter exists, and ProductionListLoader only creates it after
        // the data has loaded.
        if (owner.adapter != null) {
            if (owner.adapter.getDataList() == null) {
                return;
            }
            boolean noneChoose = true;
            List<MedicalInfoData> dataList = owner.adapter.getDataList();
            if (dataList != null && dataList.size() > 0) {
                int checkCount = 0;
                for (MedicalInfoData data : dataList) {
                    // Items without history are skipped, because they can hold neither an
                    // all-select flag nor checked months.
                    boolean dataHistoryData = data.getoDataHistory() != null && data.getoDataHistory().size() > 0;
                    if (dataHistoryData) {
                        boolean isAllSelect = data.isAllSelect().booleanValue();
                        if (isAllSelect) {
                            noneChoose = false;
                            break;
                        }
                        for (MedicalDataHistory history : data.getoDataHistory()) {
                            boolean dataYearMonthList = history.getDataYearMonthList() != null && history.getDataYearMonthList().size() > 0;
                            if (dataYearMonthList) {
                                for (DataYearMonth yearMonth : history.getDataYearMonthList()) {
                                    if (yearMonth.getCheck()) {
                                        // Only the first checked month of each history is counted,
                                        // so checkCount tallies histories that have a selection.
                                        // For example, two histories with three and zero checked
                                        // months give 1.
                                        checkCount++;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // This is reached with noneChoose still true only when no all-select flag broke
                // the loop, so the decision rests on checkCount alone.
                if (noneChoose) {
                    noneChoose = checkCount == 0 ? true : false;
                }
            }
            if (noneChoose) {
                MedicalDataProductionActivity medicalDataProductionActivity = this.owner;
                String informationMessage = owner.getString(R.string.nhisdk_data_production_not_select_data);
                DialogHelper.showDialog(medicalDataProductionActivity.activity, informationMessage, owner.getString(R.string.nhisdk_data_production_re_choice), new NoSelectionDialogCallback(medicalDataProductionActivity));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(decodeText(new int[]{}, 26).intern(), owner.adapter.isAllSelected());
            bundle.putSerializable(decodeText(new int[]{}, 22).intern(), (Serializable) owner.adapter.getDataList());
            Activity activity = owner.activity;
            int requestCode = MedicalDataProductionActivity.requestCodeDetail;
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(activity, DataProductionDetailActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private MedicalDataProductionActivity owner;

    /**
     * Builds text from key. Each pair of ints is split into four 16-bit chars, high half then low
     * half, and passed to BlockCipher.encrypt with a fresh clone of keyList. The results are
     * written in order into a buffer twice the length of key, and the first length chars become
     * the string. key must hold an even count of ints, and length can be at most twice that count.
     */
    private static String decodeText(int key[], int length) {
        char first[] = new char[4];
        char second[] = new char[key.length << 1];
        int copy[] = (int[]) keyList.clone();
        for (int i = 0; i < key.length; i += 2) {
            first[0] = (char) (key[i] >> 16);
            first[1] = (char) key[i];
            first[2] = (char) (key[i + 1] >> 16);
            first[3] = (char) key[i + 1];
            BlockCipher.encrypt(first, copy, false);
            int location = i << 1;
            second[location] = first[0];
            second[location + 1] = first[1];
            second[location + 2] = first[2];
            second[location + 3] = first[3];
        }

        String formatedString = new String(second, 0, length);
        return formatedString;
    }
}
