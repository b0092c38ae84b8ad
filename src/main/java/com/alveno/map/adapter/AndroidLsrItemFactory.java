/*
 * Builds list rows for AndroidLSRData items: isForType accepts only that class, createViewHolder
 * inflates one row, and the holder fills in the name, building id and update time. The download
 * button on each row passes the row's current item to the listener given in the constructor. Click
 * wiring happens once per holder, when it is created, while item data changes on every bind.
 */
package com.alveno.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.AndroidLSRData;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;

public class AndroidLsrItemFactory extends ItemFactory<AndroidLsrItemFactory.AndroidLsrViewHolder> {
    /**
     * May be null; in that case initLayout attaches no handler to the download button.
     */
    AndroidLsrItemListener listener;

    public AndroidLsrItemFactory(Context context, AndroidLsrItemListener listener) {
        this.listener = listener;
    }

    @Override
    public AndroidLsrViewHolder createViewHolder(ViewGroup parent) {
        return new AndroidLsrViewHolder(parent, this);
    }

    @Override
    public boolean isForType(Object item) {
        return item instanceof AndroidLSRData;
    }

    public interface AndroidLsrItemListener {
        void onItemClick(AndroidLSRData item);
    }

    public class AndroidLsrViewHolder extends ItemViewHolder<AndroidLSRData,
            AndroidLsrItemFactory> {

        private TextView nameView;
        private TextView buildingIdView;
        private TextView downloadButton;
        private TextView createTimeView;
        /**
         * Replaced on every bindItem, so a recycled holder's download click reports the item it
         * shows now.
         */
        private AndroidLSRData boundItem;

        protected AndroidLsrViewHolder(ViewGroup parent, AndroidLsrItemFactory factory) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ipsmap_item_androidlsr, parent, false), factory);
        }

        @Override
        protected void bindViews(View root) {
            nameView = root.findViewById(R.id.tv_name);
            buildingIdView = root.findViewById(R.id.tv_building_id);
            downloadButton = root.findViewById(R.id.btn_download);
            createTimeView = root.findViewById(R.id.tv_create);
        }

        @Override
        protected void initLayout(Context context) {
            // Checked once per holder at construction time; holders built while the listener was
            // null never get a click handler.
            if (listener != null) {
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads boundItem when the click happens, not when the handler was
                        // attached, so it is whatever bindItem stored last.
                        listener.onItemClick(boundItem);
                        L.e("ddd",context.getString(R.string.ipsmap_start_down_load));
                    }


                });
            }
        }

        @Override
        protected void bindItem(int position, AndroidLSRData item) {
            boundItem = item;
            nameView.setText(item.getName());
            buildingIdView.setText(item.getBuildingId());
            // Requires a non-null update time; the text shown is exactly its toString output.
            createTimeView.setText(item.getUpdateAt().toString());
        }
    }
}
