package com.alveno.location.uploadlocation;

import com.alveno.location.xunjimap.model.bean.BackgroundData;

import java.util.List;

/**
 * Receives LocationDataUploader results, oldest enterAt first, at most 1000.
 */
public interface UserAllBackgroundDataListener {
    /** The visits recorded on a map, or null when they could not be read. */
    void onUserAllBackgroundData(List<BackgroundData> data);
}
