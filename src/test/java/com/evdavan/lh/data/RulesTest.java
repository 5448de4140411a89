/*
 * Checks two input rules through the app's own screen code under Robolectric. A birthday that
 * DateUtils formats for display must survive a confirm in SelectWheelViewWindow unchanged and
 * parse back to the same local midnight. RegisterActivity's phone check must accept or reject
 * numbers, which the test reads from the toast it shows.
 */
package com.evdavan.lh.data;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.RegisterActivity;
import com.evdavan.lh.utils.DateUtils;
import com.evdavan.lh.view.SelectWheelViewWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** The date and phone rules the screens rest on, through the screens' own code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void birthdayRoundTripsThroughTheDateWheel() {
        // clear() zeroes every field, including hour, minute, second and millisecond, so the set
        // date becomes exactly local midnight instead of keeping the current time of day.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1990, Calendar.SEPTEMBER, 3);
        long midnight = day.getTimeInMillis();
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView birthday = new TextView(activity);
        // Adds 15 hours (54,000,000 ms) to midnight, still inside the same day, so getDate has to
        // drop the time of day and show only the date.
        birthday.setText(DateUtils.getDate(midnight + 15 * 3600 * 1000L)); // as EditDataActivity shows it

        // Confirming without turning any wheel must write the same date back into the TextView the
        // window was built on.
        SelectWheelViewWindow window = new SelectWheelViewWindow(activity, birthday, 0);
        window.getContentView().findViewById(R.id.tvpopu_wheelview_sure).performClick();

        assertEquals("1990-09-03", birthday.getText().toString());
        // Parsing the shown text must give back the cleared midnight above, so that a save loses
        // no day to the time of day or the zone.
        assertEquals(midnight, DateUtils.getStringLongToDate(birthday.getText().toString())); // as EditDataActivity sends it
    }

    @Test
    public void registerTakesOnlyElevenDigitMobileNumbers() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("type", 0)).setup().get();
        String badPhone = "\u8bf7\u68c0\u67e5\u624b\u673a\u53f7\u662f\u5426\u6b63\u786e";
        String noPassword = "\u8bf7\u8f93\u5165\u5bc6\u7801";
        // The 138 and 199 prefixes get past the phone check and stop at the empty password. The
        // 128 prefix, a 10-digit number and a letter in the eleventh place all stop at the phone
        // check.
        assertEquals(noPassword, register(activity, "13812345678"));
        assertEquals(noPassword, register(activity, "19912345678"));
        assertEquals(badPhone, register(activity, "12812345678"));
        assertEquals(badPhone, register(activity, "1381234567"));
        assertEquals(badPhone, register(activity, "1381234567a"));
    }

    /**
     * The password field is never filled, so a number that passes the phone check gives the
     * noPassword toast.
     */
    private static String register(Activity activity, String phone) {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        activity.findViewById(R.id.tv_register).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
