package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.util.DialogHelper;

final class PlanSelectActivity$1 implements DialogHelper.DialogCallback {
    private PlanSelectActivity owner;

    PlanSelectActivity$1(PlanSelectActivity owner) {
        this.owner = owner;
    }
}
