/*
 * Callback given to the no-selection reminder dialog; its callback method does nothing, so the
 * list and its selection stay as they were.
 */
package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.util.DialogHelper;

final class NoSelectionDialogCallback implements DialogHelper.DialogCallback {

    NoSelectionDialogCallback(MedicalDataProductionActivity medicalDataProductionActivity) {
        this.owner = medicalDataProductionActivity;
    }

    public final void callback() {
    }

    private MedicalDataProductionActivity owner;
}
