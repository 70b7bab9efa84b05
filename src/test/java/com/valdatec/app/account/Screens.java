/*
 * Holds the account tests' screen actions as static helpers. Fields are reached as InputField
 * wrappers around an inner EditText, and warnings as views with a left text. waitForWarning reuses
 * warning() inside waitUntil to poll for replies that arrive asynchronously.
 */
package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdatec.app.R;

/** What the account tests do on the screens: type, click, read warnings. */
final class Screens {

    private Screens() {
    }

    /** Types into the EditText of the InputField with this id. */
    static void type(View root, int inputFieldId, String text) {
        // The id names the InputField wrapper; the actual EditText is its child with the shared
        // id.
        EditText input = root.findViewById(inputFieldId).findViewById(R.id.et_input_field_input);
        // Focus first, so the field is in the same state as after a user tap before its text
        // changes.
        input.requestFocus();
        input.setText(text);
    }

    static void click(View root, int id) {
        // performClick runs the click listener at once on this thread; work the listener starts
        // elsewhere still needs a wait.
        root.findViewById(id).performClick();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The left text of the warning with this id, or null while it is hidden. */
    static String warning(View root, int warnId) {
        View warn = root.findViewById(warnId);
        if (warn.getVisibility() != View.VISIBLE) {
            // Returning null for a hidden warning lets callers assert that no warning shows with
            // the same comparison.
            return null;
        }
        return ((TextView) warn.findViewById(R.id.tv_input_field_warn_left_warn)).getText().toString();
    }

    /** Waits for the warning to show this text. */
    static void waitForWarning(View root, int warnId, String text) throws InterruptedException {
        // text.equals copes with warning() returning null while the warning is still hidden.
        waitUntil(() -> text.equals(warning(root, warnId)));
    }

    static String target(Intent intent) {
        // Only works on explicit intents; an intent without a component makes getComponent()
        // return null and this throws.
        return intent.getComponent().getClassName();
    }
}
