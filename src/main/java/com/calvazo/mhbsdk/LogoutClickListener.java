/*
 * Handles the logout tap by starting CardLoginActivity from the owning activity with
 * FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing login screen; this screen
 * does not finish itself.
 */
package com.calvazo.mhbsdk;

import android.content.Intent;
import android.view.View;

final class LogoutClickListener implements View.OnClickListener {

    private DataProductionDetailActivity parentActivity;

    LogoutClickListener(DataProductionDetailActivity owner) {
        parentActivity = owner;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this.parentActivity.activity, CardLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.parentActivity.activity.startActivity(intent);
    }
}
