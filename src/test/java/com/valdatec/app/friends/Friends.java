/*
 * Holds helpers shared by the friends tests: one uploads two days of a user's steps, and one finds
 * a list row by its text.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.day;
import static com.valdatec.app.AppTestSupport.join;
import static com.valdatec.app.AppTestSupport.today;
import static com.valdatec.app.AppTestSupport.watchUpload;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.User;

import com.valdatec.app.util.TimeUtils;

/** What the friends tests share. */
final class Friends {

    private Friends() {
    }

    /** The user's watch uploads steps: today's so far, and yesterday's total. */
    static void walk(User user, int today, int yesterday) throws Exception {
        // Yesterday's record is dated by moving this value back one day with modDay, and today's
        // goes in through today(...).
        long todayStart = TimeUtils.remainMillis(System.currentTimeMillis());
        watchUpload(user, join(today(today, 0, 0, 0), day(TimeUtils.modDay(todayStart, -1), yesterday, 0, 0, 0)));
    }

    /** The list's row whose text view textId shows text. */
    static View row(ListView list, int textId, String text) {
        // getChildCount counts laid-out views, not adapter items, so a row scrolled off screen is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            // The label is trimmed, so padding around a name does not stop a match.
            if (view != null && text.equals(view.getText().toString().trim())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test, naming the text that was looked for.
        throw new AssertionError("no row " + text);
    }
}
