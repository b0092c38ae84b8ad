/*
 * Base RecyclerView holder bound to exactly one ItemFactory. The constructor finds views through
 * bindViews, prepares them in initLayout, then attaches root click and long-click handlers that
 * report the holder position to the factory's listeners. bind stores the item before delegating to
 * bindItem, so getItem returns the current one.
 */
package com.alveno.map.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemViewHolder<BEAN, ITEM_FACTORY extends ItemFactory>
        extends RecyclerView.ViewHolder {
    protected ITEM_FACTORY factory;
    protected BEAN item;

    private void onItemClick(ItemFactory itemFactory, View v) {
        itemFactory.clickListener.onItemClick(getPosition());
    }

    private boolean onItemLongClick(ItemFactory itemFactory, View v) {
        itemFactory.longClickListener.onItemLongClick(getPosition());
        // Returning true consumes the long press, so no normal click follows.
        return true;
    }

    protected ItemViewHolder(View root, ITEM_FACTORY itemFactory) {
        super(root);
        // Rejected early because the listener checks below and every subclass rely on a factory.
        if (itemFactory == null) {
            throw new IllegalArgumentException("param itemFactory is null");
        }
        this.factory = itemFactory;
        bindViews(root);
        // Runs after bindViews so subclasses can size or wire the views that were just looked up.
        initLayout(root.getContext());
        // Checked only here: a listener set on the factory later has no effect on holders already
        // created.
        if (factory.clickListener != null) {
            root.setOnClickListener(v -> onItemClick(itemFactory, v));
        }
        if (factory.longClickListener != null) {
            root.setOnLongClickListener(v -> onItemLongClick(itemFactory, v));
        }
    }

    protected abstract void bindViews(View root);

    protected abstract void initLayout(Context context);

    protected abstract void bindItem(int position, BEAN item);

    public BEAN getItem() {
        return item;
    }

    public void bind(int position, BEAN item) {
        this.item = item;
        bindItem(position, item);
    }

    public ITEM_FACTORY getFactory() {
        return factory;
    }
}
