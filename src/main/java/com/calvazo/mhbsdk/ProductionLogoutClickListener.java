/*
 * Handles the logout text by returning to the card login screen. FLAG_ACTIVITY_CLEAR_TOP makes
 * Android close the screens above an existing login screen in the task, this one included, instead
 * of stacking a new login screen on top.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ProductionLogoutClickListener implements View.OnClickListener {
    ProductionLogoutClickListener(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(View view) {
        Activity activity = owner.activity;
        Intent intent = new Intent();
        intent.setClass(activity, CardLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private MedicalDataProductionActivity owner;
}
