package com.calvazo.mhbsdk;

import com.google.gson.reflect.TypeToken;
import com.calvazo.mhbsdk.domain.MedicalInfoData;

import java.util.List;

final class MedicalInfoListType extends TypeToken<List<MedicalInfoData>> {

    MedicalInfoListType(ProductionResponseCallback callback) {

        super();
        this.outer = callback;
    }

    private ProductionResponseCallback outer;

}
