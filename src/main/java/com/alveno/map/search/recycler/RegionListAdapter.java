package com.alveno.map.search.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alveno.map.adapter.ItemFactory;
import com.alveno.map.adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose rows are built by item factories: each item goes to the first factory that takes
 * its type. A load-more factory adds a footer row after the items.
 */
public class RegionListAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private List<?> dataList;
    private final List<ItemFactory> factories = new ArrayList<>();
    private MultiTypeAdapter loadMoreFactory;

    public RegionListAdapter(List<?> dataList) {
        this.dataList = dataList;
    }

    public void addItemFactory(ItemFactory factory) {
        // A list has one footer: a later load-more factory only asks for more again.
        if (factory instanceof MultiTypeAdapter && loadMoreFactory != null) {
            loadMoreFactory.hasMore = true;
            return;
        }
        factory.setViewType(factories.size());
        factory.setAdapter(this);
        factories.add(factory);
        if (factory instanceof MultiTypeAdapter) {
            loadMoreFactory = (MultiTypeAdapter) factory;
        }
    }

    /** Uses that factory for the rows. */
    public void setDelegate(ItemFactory factory) {
        addItemFactory(factory);
    }

    public void setDataList(List<?> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /** The footer now shows the end of the list and asks for no more. */
    public void stopLoadMore() {
        if (loadMoreFactory != null) {
            loadMoreFactory.hasMore = false;
        }
    }

    /** Shows the items again, the footer included. */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList.size() + (loadMoreFactory == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == dataList.size()) {
            return loadMoreFactory.getViewType();
        }
        Object item = dataList.get(position);
        for (ItemFactory factory : factories) {
            if (factory.isForType(item)) {
                return factory.getViewType();
            }
        }
        throw new IllegalStateException("no item factory for " + item);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return factories.get(viewType).createViewHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(position, position < dataList.size() ? dataList.get(position) : null);
    }
}
