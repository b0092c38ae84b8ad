package com.calvazo.mhbsdk;

import android.os.CountDownTimer;

final class MedicalDataProductionActivity$1 extends CountDownTimer {

    MedicalDataProductionActivity$1(MedicalDataProductionActivity medicalDataProductionActivity) {

        super(3500, 1000);
        this.owner = medicalDataProductionActivity;
    }

    public final void onFinish() {
        owner.requestMedicalData();
    }

    public final void onTick(long j) {
    }

    private MedicalDataProductionActivity owner;
}
