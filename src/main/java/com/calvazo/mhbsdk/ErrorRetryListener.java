/*
 * Retry choice of the error dialog, which sends the data request again.
 */
package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class ErrorRetryListener implements android.content.DialogInterface.OnClickListener {
    ErrorRetryListener(MedicalDataProductionActivity medicalDataProductionActivity) {
        super();
        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Clearing the counter gives the new request a fresh budget of automatic retries before
        // the server-busy dialog can appear again.
        owner.retryCount = 0;
        owner.requestMedicalData();
    }

    private MedicalDataProductionActivity owner;
}
