package com.calvazo.mhbsdk;

import com.google.gson.reflect.TypeToken;
import com.calvazo.mhbsdk.domain.MedicalInfoData;

import java.util.List;

final class MedicalDataProductionActivity$2$2 extends TypeToken<List<MedicalInfoData>> {

    MedicalDataProductionActivity$2$2(MedicalDataProductionActivity$2 medicaldataproductionactivity$2) {

        super();
        this.outer = medicaldataproductionactivity$2;
    }

    private MedicalDataProductionActivity$2 outer;

}
