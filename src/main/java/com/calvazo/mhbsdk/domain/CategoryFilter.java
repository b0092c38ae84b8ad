/*
 * Holds one category's filter choice, set only through setters: a category code, an all-data flag
 * and the selected year-month strings.
 */
package com.calvazo.mhbsdk.domain;

import java.util.List;

/**
 * 資料類別 Domain
 */
public final class CategoryFilter {
    private String sCtgy;
    private String sAllData;
    private List<String> sDataYM;

    public final void setCtgy(String ctgy) {
        this.sCtgy = ctgy;
    }

    public final void setAllData(String allData) {
        this.sAllData = allData;
    }

    public final void setDataYM(List<String> dataYM) {
        this.sDataYM = dataYM;
    }
}
