/*
 * Top level of a category selection: an all-categories flag, which can only be set, plus a list of
 * CategoryFilter entries, which can be read and replaced.
 */
package com.calvazo.mhbsdk.domain;

import java.util.List;

/**
 * 類別最上層
 */
public final class CategoryGroup {
    private String sAllCtgy;                 // 是否全選
    private List<CategoryFilter> sub;       // 資料類別、類別年股

    public final void setAllCtgy(String allCtgy) {
        this.sAllCtgy = allCtgy;
    }

    public final List<CategoryFilter> getSub() {
        return this.sub;
    }

    public final void setSub(List<CategoryFilter> sub) {
        this.sub = sub;
    }
}
