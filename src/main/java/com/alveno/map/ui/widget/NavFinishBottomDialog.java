/*
 * Builds a full-width feedback dialog anchored to the bottom of the screen, shown when navigation
 * ends. It collects a score from XJRatingBar, any of four preset comment tags and free text.
 * Checking a tag box turns its label white and appends that tag's localized string to
 * selectedComments, and unchecking turns it grey and removes the string, so the list keeps tags in
 * the order they were checked. The caller reads the results through getScore, getComments and
 * getCommentText. Back and outside touches cannot cancel the dialog, and within this class only
 * reset dismisses it, after clearing the inputs.
 */
package com.alveno.map.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.R;

import java.util.ArrayList;

/**
 * 导航结束时打开的UI界面
 */
public class NavFinishBottomDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Used to resolve both the tag strings stored in selectedComments and the label colours
     * applied on every check change.
     */
    private Context context;
    private Dialog dialog;
    private View contentView;
    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private XJRatingBar ratingBar;
    private EditText commentEditText;
    /**
     * Holds each tag string at most once, because onCheckedChanged adds on a checked transition
     * and removes on an unchecked one, and onClick checks contains before adding.
     */
    private ArrayList selectedComments;
    /**
     * Stays 0 until the rating bar first reports a change through updateScore.
     */
    private int selectedScore;
    private final TextView uploadView;
    private final ImageView closeView;

    public NavFinishBottomDialog(Context context,       View.OnClickListener closeListener,
                                 View.OnClickListener uploadListener) {
        this.context = context;
        // Inflated with a null parent, so its outer size comes from the layout params given to
        // setContentView below.
        contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_finish_bottom, null);

        // All four boxes share one onCheckedChanged callback, which tells them apart by view id.
        checkBox1 = contentView.findViewById(R.id.cv_checkBox1);
        checkBox1.setOnCheckedChangeListener(this);
        checkBox2 = contentView.findViewById(R.id.cv_checkBox2);
        checkBox2.setOnCheckedChangeListener(this);
        checkBox3 = contentView.findViewById(R.id.cv_checkBox3);
        checkBox3.setOnCheckedChangeListener(this);
        checkBox4 = contentView.findViewById(R.id.cv_checkBox4);
        checkBox4.setOnCheckedChangeListener(this);

        commentEditText = contentView.findViewById(R.id.tv_content);
        uploadView = contentView.findViewById(R.id.tv_upload);
        // Upload and close clicks go straight to the caller's listeners; the dialog attaches no
        // behaviour of its own to these two views.
        uploadView.setOnClickListener(uploadListener);
        closeView = contentView.findViewById(R.id.iv_close);
        closeView.setOnClickListener(closeListener);
        ratingBar = contentView.findViewById(R.id.rc_rate);
        // Each rating change is routed through updateScore, which stores the value and also writes
        // it back to the bar.
        ratingBar.setOnRatingChangeListener( rating -> updateScore(rating) );

        selectedComments = new ArrayList();

        dialog = new Dialog(context, R.style.IpsmapDialogCommon);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Together with setCancelable(false) below, neither an outside touch nor the back key
        // closes the dialog, so closing is left to the close and upload listeners.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // Zero decor padding plus MATCH_PARENT width and bottom gravity make the sheet span the
        // full screen width and sit flush on the bottom edge, with its height wrapping the
        // content.
        window.getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);
        dialog.setCancelable(false);
    }

    /**
     * Math.ceil of an int returns the same whole number, so a rating of 3 is stored as 3. The
     * value is logged, then pushed back with setCountSelected so the bar shows exactly the stored
     * count.
     */
    private void updateScore(int rating) {
        selectedScore = (int)Math.ceil(rating);
        L.e("ddd", "score+" + selectedScore);
        ratingBar.setCountSelected(selectedScore);
    }

    /**
     * Returns the live field itself, so later box changes, including those made by reset, show
     * through to anyone holding the list.
     */
    public ArrayList getComments() {
        return selectedComments;
    }


    /**
     * Read at call time; this gives an empty string if nothing was typed or after reset cleared
     * the field.
     */
    public String getCommentText() {
        return commentEditText.getText().toString();
    }


    public int getScore() {
        return selectedScore;
    }

    /**
     * The isShowing guard makes repeated calls while the dialog is visible do nothing.
     */
    public void show() {
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
    }

    /**
     * This only fires on a real state change. For example, checking box 3 and then box 1 yields
     * [comment3, comment1], and unchecking box 3 leaves [comment1]. ArrayList.remove(Object)
     * deletes the first equal string. The setChecked(false) calls made by reset also arrive here,
     * which is how the list is emptied.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cv_checkBox1) {
            if (isChecked) {
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                selectedComments.add(context.getString( R.string.ipsmap_comment1 ));
            }
            else {
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment1 ));
            }
        }
        else if (buttonView.getId() == R.id.cv_checkBox2) {
            if (isChecked) {
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                selectedComments.add(context.getString( R.string.ipsmap_comment2 ));
            }
            else {
                selectedComments.remove(context.getString( R.string.ipsmap_comment2 ));
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
            }
        }
        else if (buttonView.getId() == R.id.cv_checkBox3) {
            if (isChecked) {
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                selectedComments.add(context.getString( R.string.ipsmap_comment3 ));
            }
            else {
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment3 ));
            }
        }
        else if (buttonView.getId() == R.id.cv_checkBox4) {
            if (isChecked) {
                selectedComments.add(context.getString( R.string.ipsmap_comment4 ));
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
            }
            else {
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment4 ));
            }
        }
    }

    /**
     * Mirrors onCheckedChanged but branches on isSelected rather than the checked state. It guards
     * add with contains, so it cannot put the same tag in twice.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cv_checkBox1) {
            if (checkBox1.isSelected()) {
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if (!selectedComments.contains(context.getString( R.string.ipsmap_comment1 ))) {
                    selectedComments.add(context.getString( R.string.ipsmap_comment1 ));
                }
            }
            else {
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment1 ));
            }
        }
        else if (v.getId() == R.id.cv_checkBox2) {
            if (checkBox2.isSelected()) {
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if (!selectedComments.contains(context.getString( R.string.ipsmap_comment2 ))) {
                    selectedComments.add(context.getString( R.string.ipsmap_comment2 ));
                }
            }
            else {
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment2 ));
            }
        }
        else if (v.getId() == R.id.cv_checkBox3) {
            if (checkBox3.isSelected()) {
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if (!selectedComments.contains(context.getString( R.string.ipsmap_comment3 ))) {
                    selectedComments.add(context.getString( R.string.ipsmap_comment3 ));
                }
            }
            else {
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment3 ));
            }
        }
        else if (v.getId() == R.id.cv_checkBox4) {
            if (checkBox4.isSelected()) {
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if (!selectedComments.contains(context.getString( R.string.ipsmap_comment4 ))) {
                    selectedComments.add(context.getString( R.string.ipsmap_comment4 ));
                }
            }
            else {
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString( R.string.ipsmap_comment4 ));
            }
        }
    }


    /**
     * Acts only while the dialog is visible. Clearing the bar, the boxes and the text before
     * dismissing means the next show starts blank. Each box that was checked passes through
     * onCheckedChanged, which drops its tag from selectedComments.
     */
    public void reset() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            ratingBar.setCountSelected(0);
            checkBox1.setChecked(false);
            checkBox2.setChecked(false);
            checkBox3.setChecked(false);
            checkBox4.setChecked(false);
            commentEditText.setText("");
            dialog.dismiss();
        }
    }

}
