/*
 * Back choice of the error dialog: it dismisses the dialog and then finishes the owning activity,
 * which leaves the data-production screen.
 */
package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class ErrorCloseListener implements android.content.DialogInterface.OnClickListener {
    ErrorCloseListener(MedicalDataProductionActivity medicalDataProductionActivity)

    {
        owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.finish();
    }

    private MedicalDataProductionActivity owner;
}
