/*
 * Base for per-type row builders: a subclass reports which objects it handles through isForType
 * and builds a matching holder through createViewHolder. Holders read clickListener and
 * longClickListener from their factory when they are constructed, so these must be set before any
 * holder is built.
 */
package com.alveno.map.adapter;

import android.view.ViewGroup;

import com.alveno.map.search.recycler.RegionListAdapter;

public abstract class ItemFactory<ITEM extends ItemViewHolder> {

    protected int viewType;
    protected RegionListAdapter adapter;
    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setAdapter(RegionListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public abstract ITEM createViewHolder(ViewGroup parent);

    public abstract boolean isForType(Object item);
}
