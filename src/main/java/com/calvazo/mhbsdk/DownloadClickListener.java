/*
 * Handles the download button. With no pending user id it shows a failure dialog. Otherwise it
 * turns the activity's categories into a CategoryGroup, serializes it with the activity's Gson and
 * starts DataDownloadStatementActivity for a result under
 * DataProductionDetailActivity.requestCode. With hasContinueChoice set, the group carries no
 * sub-filters. Otherwise each category becomes one CategoryFilter holding its code and, unless
 * all-selected, its checked year-months.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvazo.mhbsdk.domain.CategoryFilter;
import com.calvazo.mhbsdk.domain.CategoryGroup;
import com.calvazo.mhbsdk.domain.DataYearMonth;
import com.calvazo.mhbsdk.domain.MedicalDataHistory;
import com.calvazo.mhbsdk.domain.MedicalInfoData;
import com.calvazo.mhbsdk.util.DialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DownloadClickListener implements View.OnClickListener {

    private DataProductionDetailActivity parentActivity;
    /**
     * Subtracted from every char in unscrambleString after the offset is added.
     */
    private static int decryptShift = 27;
    private static int guardIndex = 1;
    private static int guardCounter = 0;

    DownloadClickListener(DataProductionDetailActivity owner) {
        parentActivity = owner;
    }

    @Override
    public final void onClick(View view) {
        // Without a pending user id nothing is sent and only the failure dialog appears.
        if (!MHB.hasPendingUserId()) {
            DialogHelper.showDialog(parentActivity.activity, parentActivity.getString(R.string.nhisdk_over_produce_number), parentActivity.getString(R.string.nhisdk_login_failed_check), new DialogCallbackListener(parentActivity));
            guardIndex = (guardCounter + 81) % 128;
            if (guardIndex % 2 != 0) {
                return;
            }
            try {
                ((Object) null).hashCode();
                return;
            } catch (Throwable ex) {
                throw ex;
            }
        }
        // A null or empty category list makes the click do nothing.
        if ((this.parentActivity.medicalInfoList != null) && (this.parentActivity.medicalInfoList.size() > 0)) {
            CategoryGroup categoryGroup = new CategoryGroup();
            if (this.parentActivity.hasContinueChoice) {
                // Continuing a previous choice sets the sub-filters to null rather than to an
                // empty list.
                categoryGroup.setAllCtgy("");
                categoryGroup.setSub(null);
            } else {
                categoryGroup.setAllCtgy("");
                for (MedicalInfoData sourceItem : this.parentActivity.medicalInfoList) {
                    CategoryFilter categoryFilter = new CategoryFilter();
                    categoryFilter.setCtgy(sourceItem.getoCtgy());
                    // Breaking out of this block skips setting dataYM for a category with an empty
                    // history, but the filter is still added below.
                    historyBlock:
                    {
                        if (sourceItem.isAllSelect().booleanValue()) {
                            categoryFilter.setAllData("");
                            categoryFilter.setDataYM(null);
                        } else {
                            categoryFilter.setAllData("");
                            // A null history also leaves dataYM unset.
                            if (sourceItem.getoDataHistory() != null) {
                                guardCounter = (guardIndex + 57) % 128;
                                if (guardCounter % 2 != 0) {
                                    int size = sourceItem.getoDataHistory().size();
                                    try {
                                        ((Object) null).hashCode();
                                    } catch (Throwable ex) {
                                        throw ex;
                                    }
                                    if (size <= 0) {
                                        break historyBlock;
                                    }
                                } else if (sourceItem.getoDataHistory().size() <= 0) {
                                    break historyBlock;
                                }
                                List<String> yearMonthList = new ArrayList<>();
                                Iterator<MedicalDataHistory> historyIterator = sourceItem.getoDataHistory().iterator();
                                while (historyIterator.hasNext()) {
                                    // Checked months from all history entries are merged into one
                                    // list in order; for example, entries with checked [a] and [b,
                                    // c] give [a, b, c].
                                    for (DataYearMonth dataYearMonth : historyIterator.next().getDataYearMonthList()) {
                                        if (dataYearMonth.getCheck()) {
                                            yearMonthList.add(dataYearMonth.getYearMonth());
                                        }
                                    }
                                }
                                categoryFilter.setDataYM(yearMonthList);
                            }
                        }
                    }
                    // The first filter creates the list, and later filters are appended to the
                    // list the group returns, so sub keeps the category order.
                    List<CategoryFilter> nodes = categoryGroup.getSub();
                    if (nodes != null && nodes.size() != 0) {
                        nodes.add(categoryFilter);
                        categoryGroup.setSub(nodes);
                        continue;
                    }
                    List<CategoryFilter> newNodes = new ArrayList<>();
                    newNodes.add(categoryFilter);
                    categoryGroup.setSub(newNodes);
                }
            }
            Bundle sourceBundle = new Bundle();
            // The key comes from unscrambleString, so the statement screen must read the JSON
            // under the same key.
            sourceBundle.putString(unscrambleString(128, true, 16, "", 26).intern(), this.parentActivity.gson.toJson(categoryGroup));
            Activity sourceActivity = parentActivity.activity;
            int requestCode = DataProductionDetailActivity.requestCode;
            Intent sourceIntent = new Intent();
            sourceIntent.putExtras(sourceBundle);
            sourceIntent.setClass(sourceActivity, DataDownloadStatementActivity.class);
            // Started from the activity itself, so the result arrives in
            // DataProductionDetailActivity.onActivityResult.
            sourceActivity.startActivityForResult(sourceIntent, requestCode);
        }
    }

    /**
     * Rebuilds a string of length chars. Each char gets offset added and decryptShift subtracted,
     * the array is then rotated left by shiftAmount, and it is optionally reversed. For example,
     * with length 5 and shiftAmount 2, positions [0,1,2,3,4] become [2,3,4,0,1]. The input must
     * hold at least length chars.
     */
    private static String unscrambleString(int offset, boolean reverse, int shiftAmount, String input, int length) {
        Object sourceChars = input;
        if (input != null) {
            guardIndex = (guardCounter + 109) % 128;
            if (guardIndex % 2 == 0) {
                sourceChars = input.toCharArray();
                try {
                    ((Object) null).hashCode();
                } catch (Throwable ex) {
                    throw ex;
                }
            } else {
                sourceChars = input.toCharArray();
            }
        }
        char[] reconstructedChars = (char[]) sourceChars;
        char[] tempArray = new char[length];
        for (int i = 0; i < length; i++) {
            guardCounter = (guardIndex + 49) % 128;
            // The sum is narrowed back to char, so the arithmetic wraps modulo 65536.
            tempArray[i] = (char) (reconstructedChars[i] + offset);
            tempArray[i] -= decryptShift;
        }
        if (shiftAmount > 0) {
            guardIndex = (guardCounter + 63) % 128;
            char[] shiftedTemp = new char[length];
            System.arraycopy(tempArray, 0, shiftedTemp, 0, length);
            // Chars from shiftAmount onward move to the front and the first shiftAmount chars move
            // to the end.
            int splitPoint = length - shiftAmount;
            System.arraycopy(shiftedTemp, 0, tempArray, splitPoint, shiftAmount);
            System.arraycopy(shiftedTemp, shiftAmount, tempArray, 0, splitPoint);
            guardCounter = (guardIndex + 17) % 128;
        }
        if (reverse) {
            guardIndex = (guardCounter + 53) % 128;
            char[] finalResult = new char[length];
            int idx = (guardIndex % 2 == 0) ? 1 : 0;
            while (idx < length) {
                // Mirrors the array: with length 4, position 0 takes char 3 and position 1 takes
                // char 2.
                finalResult[idx] = tempArray[length - idx - 1];
                idx++;
            }
            tempArray = finalResult;
        }
        return new String(tempArray);
    }
}
