/*
 * Reopens the note screen from the note button.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class NoteClickListener implements View.OnClickListener {

    NoteClickListener(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onClick(View view) {
        // Marking the data as requested makes onActivityResult skip the load when the note screen
        // returns, which keeps the list that is already loaded.
        owner.dataRequested = true;
        Activity activity = owner.activity;
        int requestCode = MedicalDataProductionActivity.requestCodeAuth;
        Intent intent = new Intent();
        intent.setClass(activity, DataNoteActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private MedicalDataProductionActivity owner;
}
