/*
 * Single-method callback that hands a RegionListAdapter to its implementer.
 */
package com.alveno.map.adapter;

import com.alveno.map.search.recycler.RegionListAdapter;

public interface AdapterListener {

    void onAdapterEvent(RegionListAdapter adapter);
}
