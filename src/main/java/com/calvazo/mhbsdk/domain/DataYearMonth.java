package com.calvazo.mhbsdk.domain;

import java.io.Serializable;

/** A month of a category's records, as "year/month", and whether it is chosen. */
public class DataYearMonth implements Serializable {
    private String yearMonth;
    private Boolean check = Boolean.FALSE;

    public String getYearMonth() {
        return yearMonth;
    }

    public void setYearMonth(String yearMonth) {
        this.yearMonth = yearMonth;
    }

    public Boolean getCheck() {
        return check;
    }

    public void setCheck(Boolean check) {
        this.check = check;
    }
}
