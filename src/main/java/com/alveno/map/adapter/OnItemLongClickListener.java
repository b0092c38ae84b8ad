package com.alveno.map.adapter;

/**
 * Receives the adapter position of a long-pressed row.
 */
public interface OnItemLongClickListener {
    void onItemLongClick(int position);
}
