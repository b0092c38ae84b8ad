/*
 * Retry choice of the server-busy dialog, which restarts the request with a cleared retry count.
 */
package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class ServerBusyRetryListener implements DialogInterface.OnClickListener {
    ServerBusyRetryListener(MedicalDataProductionActivity medicalDataProductionActivity) {
        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.retryCount = 0;

        // The progress dialog was dismissed when the busy dialog appeared, so it is shown again
        // for the new request.
        if (null != owner.progressDialog && !owner.progressDialog.isShowing()) {
            owner.progressDialog.show();
        }
        owner.requestMedicalData();
    }

    private MedicalDataProductionActivity owner;
}
