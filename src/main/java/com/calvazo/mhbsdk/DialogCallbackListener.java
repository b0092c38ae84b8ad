/*
 * Dialog callback bound to a DataProductionDetailActivity and passed to DialogHelper.showDialog
 * when download is refused.
 */
package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.util.DialogHelper;

final class DialogCallbackListener implements DialogHelper.DialogCallback {

    private DataProductionDetailActivity parentActivity;

    DialogCallbackListener(DataProductionDetailActivity activity) {
        parentActivity = activity;
    }
}
