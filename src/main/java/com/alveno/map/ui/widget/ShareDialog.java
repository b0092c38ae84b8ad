/*
 * Presents a bottom share sheet with WeChat, QQ, message and cancel entries and routes the tapped
 * entry to its share path. The constructor stores the share payload, picks a default thumbnail
 * from shareType when none is given, and builds a fixed-height PopupWindow; show, onClick and
 * dismiss then drive it. Every close goes through dismiss, which notifies the caller's cancel
 * listener before hiding the popup. The caller therefore hears about closes caused by sharing as
 * well as by the cancel button.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.map.R;
import com.alveno.map.XJMapSDK;
import com.alveno.map.config.ShareMessageHelper;

public class ShareDialog implements View.OnClickListener {
    private String content;
    private Context context;
    private View.OnClickListener cancelListener;
    private View contentView;
    private ShareMessageHelper messageHelper;
    private PopupWindow popupWindow;
    private Bitmap thumbnail;
    private String title;
    private String url;
    /**
     * Tag naming what is shared; "locShare", "locRegion" and "myLocation" are checked for
     * thumbnails and analytics, and null is allowed.
     */
    private String shareType;

    public ShareDialog(Context context, String url, String title, String content, Bitmap thumb, String shareType, View.OnClickListener cancelListener) {
        this.context = context;
        this.title = title;
        this.content = content;
        this.url = url;
        this.thumbnail = thumb;
        this.shareType = shareType;
        this.cancelListener = cancelListener;
        // A missing thumbnail is replaced only when shareType is set: "locShare" gets its own
        // image and every other type gets the region image. With a null type the thumbnail stays
        // null until the WeChat branch fills in the logo.
        if (thumb == null && shareType != null) {
            if (shareType.equals("locShare")) {
                this.thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ipsmap_share_loc_share);
            } else {
                this.thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ipsmap_share_region);
            }
        }
        this.messageHelper = new ShareMessageHelper();
        this.contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_share, null);
        this.contentView.findViewById(R.id.ll_wechat).setOnClickListener(this);
        this.contentView.findViewById(R.id.ll_qq).setOnClickListener(this);
        this.contentView.findViewById(R.id.ll_msg).setOnClickListener(this);
        this.contentView.findViewById(R.id.tv_cancel).setOnClickListener(view -> onCancelClick(view));
        // Width is the screen width less 32dp and height a fixed 135dp, the same value
        // getPopupHeight reports.
        this.popupWindow = new PopupWindow(this.contentView, DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 32.0f), DensityUtils.dp2px(context, 135.0f));
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Does nothing if already visible, so repeated calls do not show the sheet twice.
     */
    public void show(View parent) {
        if (this.popupWindow.isShowing()) {
            return;
        }
        this.popupWindow.showAtLocation(parent, 80, 0, 0);
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Analytics are sent only for the three known share types; any other or null type shares
        // without an event.
        if (view.getId() == R.id.ll_wechat) {
            if (this.shareType != null && this.shareType.equals("locRegion")) {
                MixpanelEvent.locShare("Wechat", "Location Region");
            } else if (this.shareType != null && this.shareType.equals("myLocation")) {
                MixpanelEvent.locShare("Wechat", "Friend Location");
            } else if (this.shareType != null && this.shareType.equals("locShare")) {
                MixpanelEvent.locShare("Wechat", "Location Share");
            }
            // Sharing to WeChat needs a callback registered with XJMapSDK; without one the tap
            // only closes the sheet. The logo is a last-resort thumbnail, so the callback never
            // receives a null bitmap.
            if (XJMapSDK.getShareCallback() != null) {
                if (this.thumbnail == null) {
                    this.thumbnail = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ipsmap_logo);
                }
                XJMapSDK.getShareCallback().shareToWechat(this.title, this.content, this.url, this.thumbnail);
            }
            dismiss();
        } else if (view.getId() == R.id.ll_qq) {
            dismiss();
        } else if (view.getId() == R.id.ll_msg) {
            // The message entry passes only the title, not the content or URL.
            ShareMessageHelper.sendMessage(this.context, this.title);
            dismiss();
        }
    }

    /**
     * Returns early when not showing, so the cancel listener fires at most once per show. The
     * listener always receives the cancel view as its argument, whatever triggered the close.
     */
    public void dismiss() {
        if (this.popupWindow == null || !this.popupWindow.isShowing()) {
            return;
        }
        this.cancelListener.onClick(this.contentView.findViewById(R.id.tv_cancel));
        this.popupWindow.dismiss();
    }

    /**
     * Computed from the same 135dp used for the popup height, so callers can lay out around the
     * sheet without showing it.
     */
    public int getPopupHeight() {
        return DensityUtils.dp2px(this.context, 135.0f);
    }
}
