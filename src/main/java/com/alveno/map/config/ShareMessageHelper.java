package com.alveno.map.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Shares a text by SMS, through the device's messaging app. */
public class ShareMessageHelper {
    public static void sendMessage(Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
