/*
 * Returns to CardLoginActivity when the logout text is tapped; FLAG_ACTIVITY_CLEAR_TOP removes
 * activities above an existing login screen in the task.
 */
package com.calvazo.mhbsdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class PlanLogoutClickListener implements View.OnClickListener {
    private PlanSelectActivity owner;

    PlanLogoutClickListener(PlanSelectActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.owner.activity;
        Intent intent = new Intent();
        intent.setClass(context, CardLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
