package com.calvazo.mhbsdk.domain;

import java.io.Serializable;
import java.util.List;

/** A category of medical records, as the server lists it, and whether all of it is chosen. */
public class MedicalInfoData implements Serializable {
    private String oCtgy;
    private String oCtgyName;
    private List<MedicalDataHistory> oDataHistory;
    private Boolean allSelect = Boolean.FALSE;

    public String getoCtgy() {
        return oCtgy;
    }

    public String getoCtgyName() {
        return oCtgyName;
    }

    public List<MedicalDataHistory> getoDataHistory() {
        return oDataHistory;
    }

    public Boolean isAllSelect() {
        return allSelect;
    }

    public void setAllSelect(Boolean allSelect) {
        this.allSelect = allSelect;
    }
}
