/*
 * Dialog button handler that closes the dialog it was clicked in and leaves the activity and its
 * data as they were; it is used for the no-data notice.
 */
package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    DismissDialogListener(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private MedicalDataProductionActivity owner;
}
