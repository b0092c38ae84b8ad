package com.calvazo.mhbsdk;

import android.view.View;

final class MedicalDataProductionActivity$7 implements View.OnClickListener {

    MedicalDataProductionActivity$7(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(View view) {
        owner.adapter.toggleAllItems();
    }

    private MedicalDataProductionActivity owner;
}
