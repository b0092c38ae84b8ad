/*
 * Back choice of the server-busy dialog: it closes the dialog and finishes the owning activity,
 * which gives up on the data request.
 */
package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class ServerBusyCloseListener implements DialogInterface.OnClickListener {
    ServerBusyCloseListener(MedicalDataProductionActivity medicalDataProductionActivity) {
        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.finish();
    }

    private MedicalDataProductionActivity owner;
}
