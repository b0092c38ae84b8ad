/*
 * Dialog callback bound to the plan selection screen that opened the notice dialog.
 */
package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.util.DialogHelper;

final class NoticeDialogCallback implements DialogHelper.DialogCallback {
    private PlanSelectActivity owner;

    NoticeDialogCallback(PlanSelectActivity owner) {
        this.owner = owner;
    }
}
