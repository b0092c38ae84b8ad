package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class MedicalDataProductionActivity$5 implements android.content.DialogInterface.OnClickListener {
    MedicalDataProductionActivity$5(MedicalDataProductionActivity medicalDataProductionActivity) {
        super();
        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.retryCount = 0;
        owner.requestMedicalData();
    }

    private MedicalDataProductionActivity owner;
}
