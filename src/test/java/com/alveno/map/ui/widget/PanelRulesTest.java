/*
 * Shows the map's dialogs and panels over a bare Activity and reads back what they display or
 * return. The tests cover the parked-time title of FindCarDialog, the four-digit rule of
 * JoinGroupDialog, the floor text of NavTopPanel and the star score of NavFinishBottomDialog. Each
 * test reaches the shown views through ShadowDialog or the application's latest popup window.
 */
package com.alveno.map.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.map.R;
import com.alveno.map.model.bean.CarCheckData;
import com.alveno.map.service.NavigationData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that the map's dialogs hold, shown as the dialogs show them. */
@RunWith(RobolectricTestRunner.class)
public class PanelRulesTest {
    /**
     * The activity is given window focus so that dialogs and the panel's popup can be shown over
     * it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();

    /**
     * Builds a car updated minutesAgo minutes before now, shows FindCarDialog with no-op
     * listeners, and returns the title of the latest dialog.
     */
    private String parkedTitle(long minutesAgo) {
        CarCheckData car = new CarCheckData();
        car.setUpdatedAt(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        car.setFloor("1");
        car.setRegionName("Car Park P1");
        FindCarDialog dialog = new FindCarDialog(activity, car, v -> { }, v -> { });
        dialog.show();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void parkedTimeIsShownInMinutesHoursOrDays() {
        // 0 minutes still reads as 1 minute; 135 minutes reads as 2 hours 15 minutes; 43200
        // minutes (30 days) switches to days and hours.
        assertEquals("已停車1分鐘", parkedTitle(0));
        assertEquals("已停車2小時15分鐘", parkedTitle(135));
        assertEquals("已停車30天0小時", parkedTitle(30 * 24 * 60));
    }

    @Test
    public void groupPinNeedsFourDigits() {
        // XJLocationSDK's static context is set before the dialog is built.
        XJLocationSDK.context = activity.getApplicationContext();
        List<String> submitted = new ArrayList<>();
        JoinGroupDialog dialog = new JoinGroupDialog(activity, submitted::add, d -> { });
        dialog.show();
        Pinview pin = ShadowDialog.getLatestDialog().findViewById(R.id.pinview);
        // Three digits are rejected with the invalid-group toast and nothing reaches the listener;
        // four digits are passed on as "1234".
        pin.setText("123");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        assertEquals(activity.getString(R.string.ipsmap_invalid_groupId), ShadowToast.getTextOfLatestToast());
        assertTrue(submitted.isEmpty());
        pin.setText("1234");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        assertEquals("[1234]", submitted.toString());
    }

    @Test
    public void floorStepNamesItsFloorWithOrWithoutTheFloorWord() {
        NavTopPanel panel = new NavTopPanel(activity);
        panel.show(activity.getWindow().getDecorView());
        // The panel's views live in a popup window, so the floor text is read from the latest
        // popup's content view.
        TextView floor = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_elevator_pic);
        NavigationData step = new NavigationData();
        step.setNavigationText("請下B1層");
        panel.showNavStep(step, null);
        // "請下B1層" yields "B1" and "請上頂樓" yields "頂樓"; 樓 is appended to both, giving "頂樓樓".
        assertEquals("B1樓", floor.getText().toString());
        step.setNavigationText("請上頂樓");
        panel.showNavStep(step, null);
        assertEquals("頂樓樓", floor.getText().toString());
    }

    @Test
    public void feedbackScoreIsTheStarTapped() {
        NavFinishBottomDialog dialog = new NavFinishBottomDialog(activity, v -> { }, v -> { });
        dialog.show();
        XJRatingBar stars = ShadowDialog.getLatestDialog().findViewById(R.id.rc_rate);
        // Tapping the star at index 2 gives a score of 3; that star is selected and the next one
        // is not.
        stars.getChildAt(2).performClick();
        assertEquals(3, dialog.getScore());
        assertTrue(stars.getChildAt(2).isSelected() && !stars.getChildAt(3).isSelected());
    }
}
