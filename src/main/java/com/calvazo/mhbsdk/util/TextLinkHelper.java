package com.calvazo.mhbsdk.util;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.calvazo.mhbsdk.domain.CategoryMenu;

/** Makes the web addresses and phone numbers of a text, or the name of an app in it, tappable. */
public class TextLinkHelper {
    public static void applyLinks(Activity activity, TextView view) {
        // Links are added to the text the view already holds, so set the text before calling this.
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
    }

    /** Shows the text with each mention of the app's name opening that app, or its store page. */
    public static void applyLinks(final Activity activity, TextView view, String text, String linkLabel, final String packageName) {
        SpannableString linked = new SpannableString(text);
        // The search resumes after each match, so overlapping mentions are linked once. An empty
        // label links nothing.
        for (int at = text.indexOf(linkLabel); at >= 0 && !linkLabel.isEmpty(); at = text.indexOf(linkLabel, at + linkLabel.length())) {
            linked.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    CategoryMenu.launchOrOpenStore(activity, packageName);
                }
            }, at, at + linkLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(linked);
        // Without this movement method, the clickable spans receive no taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
