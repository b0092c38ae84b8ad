/*
 * Supplies rows for String items, each showing a keyword with a delete icon. Tapping the icon
 * reports the row's adapter position to a listener. The listener may be set at any time, even
 * after rows exist, because the click handler reads the field on each click and ignores the tap
 * while it is null.
 */
package com.alveno.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.map.R;

/**
 * Builds a row for each keyword of the search history, with a button that deletes it.
 */
public class SearchHistoryAdapter extends ItemFactory<SearchHistoryAdapter.SearchHistoryViewHolder> {
    private OnItemDeleteListener deleteListener;

    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }

    /**
     * The context is not kept.
     */
    public SearchHistoryAdapter(Context context) {
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        deleteListener = listener;
    }

    @Override
    public SearchHistoryViewHolder createViewHolder(ViewGroup parent) {
        return new SearchHistoryViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        // Every String item is taken for one of these rows.
        return item instanceof String;
    }

    public class SearchHistoryViewHolder extends ItemViewHolder<String, SearchHistoryAdapter> {
        private TextView keywordView;

        protected SearchHistoryViewHolder(ViewGroup parent, SearchHistoryAdapter factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_search_history, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            keywordView = root.findViewById(R.id.tv_name);
            // The position is read at click time, so it follows inserts and removals since the
            // bind. RecyclerView gives -1 (NO_POSITION) while the row is being removed, and that
            // value reaches the listener unchanged.
            root.findViewById(R.id.iv_delete).setOnClickListener(v -> {
                if (deleteListener != null) {
                    deleteListener.onItemDelete(getAdapterPosition());
                }
            });
        }

        @Override
        protected void initLayout(Context context) {
        }

        @Override
        protected void bindItem(int position, String item) {
            keywordView.setText(item);
        }
    }
}
