/*
 * One-shot delay for automatic retries: 3.5 seconds after start, onFinish sends the data request
 * again, and the one-second ticks do nothing.
 */
package com.calvazo.mhbsdk;

import android.os.CountDownTimer;

final class ProductionRetryTimer extends CountDownTimer {

    ProductionRetryTimer(MedicalDataProductionActivity medicalDataProductionActivity) {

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
