package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class MedicalDataProductionActivity$4 implements android.content.DialogInterface.OnClickListener {
    MedicalDataProductionActivity$4(MedicalDataProductionActivity medicalDataProductionActivity)

    {
        owner = medicalDataProductionActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.finish();
    }

    private MedicalDataProductionActivity owner;
}
