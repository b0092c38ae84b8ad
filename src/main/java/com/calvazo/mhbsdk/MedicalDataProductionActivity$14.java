package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class MedicalDataProductionActivity$14 implements DialogInterface.OnClickListener {
    MedicalDataProductionActivity$14(MedicalDataProductionActivity medicalDataProductionActivity) {
        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.finish();
    }

    private MedicalDataProductionActivity owner;
}
