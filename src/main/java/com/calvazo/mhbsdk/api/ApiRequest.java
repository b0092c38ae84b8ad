package com.calvazo.mhbsdk.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Why: 封裝 API 請求的執行與回應處理
 * 功能: 提供統一的介面來發送 POST 或 GET 請求，並處理回呼函數
 */
public final class ApiRequest extends VolleyRequester implements VolleyRequester.ResultCallback {

    // 功能: 支援 POST 和 GET 請求，自動處理 JSON 序列化，顯示進度對話框
    /**
     * Encapsulates the logic for making a network request with direct JSON connection.
     * This method supports POST and GET requests, serializes the data to JSON,
     * and displays a progress dialog during the request.
     *
     * @param context The calling context.
     * @param url The URL of the API endpoint.
     * @param data A HashMap containing the request payload (key-value pairs).
     * @param callback The callback to be invoked on success or failure.
     * @param connectType The HTTP method to use (GET or POST).
     * @param viewMessage A map containing dialog title and message.
     */
    public static void sendJson(Context context, String url, HashMap<String,Object> data, ResponseCallback callback, HttpConnectType connectType, HashMap<String, String> viewMessage) {
        ApiRequest request = new ApiRequest(context);

        String title = "處理中";
        // viewMessage must not be null here. Only sendParams accepts a null map.
        if (!TextUtils.isEmpty(viewMessage.get("title"))) {
            title = viewMessage.get("title");
        }

        String msg = "請稍後...";
        if (!TextUtils.isEmpty(viewMessage.get("msg"))) {
            msg = viewMessage.get("msg");
        }
        request.showProgressDialog(title, msg);
        request.url = url;

        HashMap<String,String> params = new HashMap<>();
        // The static Gson instance is replaced on every call and shared by all requests.
        gson = new Gson();
        try {
            params.put("json", gson.toJson(data));
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is sent: the request is reported as failed, which also closes the progress
            // dialog shown above.
            request.responseCallback = callback;
            request.onFailure();
            return;
        }
        request.params = params;
        request.responseCallback = callback;

        // 執行請求
        if (connectType == HttpConnectType.HTTP_GET) {
            request.executeRequest();
        } else if (connectType == HttpConnectType.HTTP_POST) {
            request.sendRequest();
        }

    }


    /**
     * 將 data 序列化為 JSON 後送出，序列化失敗時直接使用 data；viewMessage 可為 null
     */
    public static void sendParams(Context context, String url, HashMap<String,String> data, ResponseCallback callback, HttpConnectType connectType, HashMap<String, String> viewMessage) {
        ApiRequest request = new ApiRequest(context);

        if (viewMessage != null) {
            String title = "處理中";
            if (!TextUtils.isEmpty(viewMessage.get("title"))) {
                title = viewMessage.get("title");
            }
            String msg = "請稍後...";
            if (!TextUtils.isEmpty(viewMessage.get("msg"))) {
                msg = viewMessage.get("msg");
            }
            request.showProgressDialog(title, msg);
        }

        request.url = url;
        HashMap<String,String> params = new HashMap<>();
        gson = new Gson();
        try {
            params.put("json", gson.toJson(data));
        } catch (Exception e) {
            // If serialization fails, the caller's map is sent as the parameters, so its keys are
            // used as they are.
            params = data;
        }
        request.params = params;
        request.responseCallback = callback;

        // 執行請求
        if (connectType == HttpConnectType.HTTP_GET) {
            request.executeRequest();
        } else if (connectType == HttpConnectType.HTTP_POST) {
            request.sendRequest();
        }
    }


    /* regular response variables */
    private Context context;
    private String url;
    private HashMap<String, String> params;
    private static Gson gson;

    /* dialog variables */
    private ProgressDialog progressDialog;
    private boolean dialogShown;

    /* callback parameters*/
    private ResponseCallback responseCallback;
    private ApiRequest(Context context) {
        super();
        // This object registers itself as the VolleyRequester result callback, so network results
        // arrive in the overrides at the end of this class.
        setCallback(this);
        this.context = context;
    }

    //**********************//
    //**  VIEW METHODS    **//
    //**********************//

    private ApiRequest showProgressDialog(String title, String message) {
        // This flag is set even when the context is not an Activity. In that case progressDialog
        // stays null, and the display and dismiss methods do nothing.
        this.dialogShown = true;

        if (context instanceof Activity) {

            if (TextUtils.isEmpty(title)) {
                title = "Processing";
            }

            if (TextUtils.isEmpty(message)) {
                message = "Please wait...";
            }

            // ProgressDialog.show already displays the dialog. displayDialog shows it again only
            // while the Activity is not finishing.
            this.progressDialog = ProgressDialog.show(this.context, title, message, true);
        }

        return this;
    }

    private void displayDialog() {
        if (this.progressDialog != null && this.dialogShown == true) {
            if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
                this.progressDialog.show();
            }
        }
    }

    private void dismissDialog() {
        if (this.progressDialog != null) {
            if (this.dialogShown == true) {
                if (!((Activity) context).isFinishing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    //**********************//
    //**  REQUEST METHODS  **//
    //**********************//

    private void sendRequest() {

        // An empty or null URL skips the network entirely and reports success to the caller right
        // away.
        if (TextUtils.isEmpty(this.url)) {
            dismissDialog();
            responseCallback.onSuccess();
        } else {
            displayDialog();
            postWithParams(this.context, this.url, this.params);
        }
    }

    private void executeRequest() {

        if (TextUtils.isEmpty(this.url)) {
            dismissDialog();
            responseCallback.onSuccess();
        } else {
            displayDialog();
            String requestUrl = this.url;
            if (this.params != null) {
                // The maps built by sendJson and sendParams normally hold the single key "json",
                // so every "json" in the URL is replaced by the serialized payload.
                if (this.params.size() > 0) { // make sure there is at least one element
                    // replace keys contained in URL with values contained in HashMap
                    Iterator<String> iterator = this.params.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String findFor = key;
                        String replaceWith = this.params.get(key);
                        // The key and the URL-encoded value are taken literally. HashMap iteration
                        // order is unspecified, so if one value contains another key, the result
                        // depends on which key comes first.
                        requestUrl = requestUrl.replace(findFor, Uri.encode(replaceWith));
                    }
                }
            }
            requestUrl(context, requestUrl);
        }
    }


    //****************************//
    //**  CALLBACK INTERFACES  **//
    //****************************//

    public interface ResponseCallback {
        void onSuccess();
        void onFailure(String errorMsg);
    }

    public enum HttpConnectType {
        HTTP_GET,
        HTTP_POST
    }


    //**********************//
    //**  ASYNC CALLBACK  **//
    //**********************//

    @Override
    public final void onSuccess(String result) {
        // The result string from VolleyRequester is passed to the caller's onFailure.
        dismissDialog();
        responseCallback.onFailure(result);
    }

    @Override
    public final void onFailure() {
        // A VolleyRequester failure is reported to the caller through onSuccess.
        dismissDialog();
        responseCallback.onSuccess();
    }

}
