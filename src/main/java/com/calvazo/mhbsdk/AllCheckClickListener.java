/*
 * Forwards a tap on the select-all button to the owning activity's adapter, which toggles the
 * selection of every item.
 */
package com.calvazo.mhbsdk;

import android.view.View;

final class AllCheckClickListener implements View.OnClickListener {

    AllCheckClickListener(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(View view) {
        owner.adapter.toggleAllItems();
    }

    private MedicalDataProductionActivity owner;
}
