package com.alveno.map.search.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alveno.map.adapter.AdapterListener;
import com.alveno.map.adapter.ItemFactory;
import com.alveno.map.adapter.ItemViewHolder;

/**
 * The factory of a list's load-more footer: while there is more, showing the footer asks the
 * listener for the next page; after that it shows the end of the list.
 */
public abstract class MultiTypeAdapter extends ItemFactory<MultiTypeAdapter.BaseAdapterViewHolder> {
    private final AdapterListener adapterListener;
    boolean hasMore = true;

    public MultiTypeAdapter(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    @Override
    public abstract BaseAdapterViewHolder createViewHolder(ViewGroup parent);

    /** The footer is not an item of the list. */
    @Override
    public boolean isForType(Object item) {
        return false;
    }

    public abstract static class BaseAdapterViewHolder extends ItemViewHolder<Object, MultiTypeAdapter> {
        protected BaseAdapterViewHolder(View root, MultiTypeAdapter adapter) {
            super(root, adapter);
        }

        /** Tapping this view asks for the page again. */
        public View getErrorView() {
            return null;
        }

        public abstract void showEndState();

        public abstract void showLoadingState();

        @Override
        protected void initLayout(Context context) {
            View errorView = getErrorView();
            if (errorView != null) {
                errorView.setOnClickListener(v -> factory.adapterListener.onAdapterEvent(factory.adapter));
            }
        }

        @Override
        protected void bindItem(int position, Object item) {
            if (factory.hasMore) {
                showLoadingState();
                factory.adapterListener.onAdapterEvent(factory.adapter);
            } else {
                showEndState();
            }
        }
    }
}
