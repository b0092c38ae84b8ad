package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.util.DialogHelper;

final class MedicalDataProductionActivity$8 implements DialogHelper.DialogCallback {

    MedicalDataProductionActivity$8(MedicalDataProductionActivity medicalDataProductionActivity) {
        this.owner = medicalDataProductionActivity;
    }

    public final void callback() {
    }

    private MedicalDataProductionActivity owner;
}
