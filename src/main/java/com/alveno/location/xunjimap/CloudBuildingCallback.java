package com.alveno.location.xunjimap;

import com.fenrovia.engine.SAILS;

/**
 * Starts the locating engine once the cloud building has loaded. On failure the timeout fires at
 * once, so the listener gets a null report.
 */
class CloudBuildingCallback implements SAILS.OnFinishCallback {
        final XJClient client;
        CloudBuildingCallback(XJClient client) {
            this.client = client;
        }
        @Override
        public void onSuccess(String s) {
            // 启动定位引擎
            client.handler.sendEmptyMessage(XJClient.MSG_START_ENGINE);
        }
        @Override
        public void onFailed(String s) {
            // 定位超时，回调 null
            client.handler.sendEmptyMessage(XJClient.MSG_LOCATION_WAIT);
        }
    }
