package com.alveno.map.base;

import com.alveno.location.xunjimap.utils.IpsException;

/** What every view that a presenter reports to can show: a failed request. */
public interface BaseView {
    void showError(IpsException e);
}
