package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class MedicalDataProductionActivity$6 implements DialogInterface.OnClickListener {
    MedicalDataProductionActivity$6(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private MedicalDataProductionActivity owner;
}
