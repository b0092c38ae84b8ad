/*
 * Handles taps on the pick-items button. Without a pending user ID in MHB it shows the
 * over-production notice. Otherwise it opens MedicalDataProductionActivity for result under
 * requestPick, and PlanSelectActivity answers that result by finishing with RESULT_OK.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class PickItemClickListener implements View.OnClickListener {
    private PlanSelectActivity owner;

    PickItemClickListener(PlanSelectActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (!MHB.hasPendingUserId()) {
            PlanSelectActivity current = this.owner;
            PlanSelectActivity.showNoticeDialog(current, current.getString(R.string.nhisdk_over_produce_number));
            return;
        }
        Activity activity = this.owner.activity;
        int requestCode = PlanSelectActivity.requestPick;
        Intent intent = new Intent();
        intent.setClass(activity, MedicalDataProductionActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
