/*
 * Builds the footer row for a paged list, which holds three labels: loading, error and end of
 * list. showLoadingState and showEndState each make one label visible and hide the other two.
 * getErrorView returns the error label without changing its visibility.
 */
package com.alveno.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alveno.map.R;
import com.alveno.map.search.recycler.MultiTypeAdapter;

public class LoadMoreFactory extends MultiTypeAdapter {
    public LoadMoreFactory(AdapterListener adapterListener) {
        super(adapterListener);
    }

    @Override
    public BaseAdapterViewHolder createViewHolder(ViewGroup parent) {
        return new LoadMoreViewHolder(parent, this);
    }

    public static class LoadMoreViewHolder extends BaseAdapterViewHolder {

        private View loadingView;
        private View errorView;
        private View endView;

        protected LoadMoreViewHolder(ViewGroup parent, MultiTypeAdapter adapter) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ipsmap_item_load_more, parent, false), adapter);
        }

        @Override
        protected void bindViews(View root) {
            loadingView = root.findViewById(R.id.text_loadMoreListItem_loading);
            errorView = root.findViewById(R.id.text_loadMoreListItem_error);
            endView = root.findViewById(R.id.text_loadMoreListItem_end);
        }

        /**
         * Neither state method in this class makes the error label visible; this getter only
         * returns it.
         */
        @Override
        public View getErrorView() {
            return errorView;
        }

        @Override
        public void showEndState() {
            // INVISIBLE keeps each hidden label's space in the layout, unlike GONE.
            loadingView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            endView.setVisibility(View.VISIBLE);
        }

        @Override
        public void showLoadingState() {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            endView.setVisibility(View.INVISIBLE);
        }
    }
}
