package com.alveno.map.presenter.contract;

import com.alveno.map.base.BaseView;

import java.util.List;

/** What the footprint presenter reports to the footprint screen. */
public interface BackgroundView extends BaseView {
    /** Date headers (strings) each followed by that date's visits. */
    void onFootprintsLoaded(List<Object> items);
}
