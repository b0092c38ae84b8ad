/*
 * Read-only shape of a category response: an all-categories flag and a list of sub-categories,
 * each with a code, an all-data flag and year-month strings; CategoryMenu reads every getter to
 * build its own items.
 */
package com.calvazo.mhbsdk.domain;

import java.util.List;

/**
 * 資料類別, 類別年股
 */
public final class CategoryResponse {
    private String sAllCtgy;                 // 是否全選
    private List<SubCategory> sub;           // 資料類別、類別年股
    final class SubCategory {
        private String sCtgy;
        private String sAllData;
        private List<String> sDataYM;

        public final String getCtgy() {
            return this.sCtgy;
        }

        public final String getAllData() {
            return this.sAllData;
        }

        public final List<String> getDataYM() {
            return this.sDataYM;
        }
    }

    public final String getAllCtgy() {
        return this.sAllCtgy;
    }

    public final List<SubCategory> getSub() {
        return this.sub;
    }
}
