/*
 * Registers itself with ExitActivity under its TAG and shows a long toast with its class name when
 * created, without setting any content view.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.valdatec.app.ui.support.ExitActivity;

public class GetInfoFromWebActivity extends Activity {

    private String TAG = "GetInfoFromWebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExitActivity.getInstance().addActivity(this, TAG);
        Toast.makeText(this, "GetInfoFromWebActivity", Toast.LENGTH_LONG).show();

    }


}
