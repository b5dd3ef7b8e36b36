/*
 * Shows a title-less screen of orientation buttons. A tap reads the tapped view's tag as a decimal
 * int and starts ChangeOrientationService with it in the orientation extra.
 */
package com.valroto.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Each button's tag is an ActivityInfo.SCREEN_ORIENTATION_* value, handed to the service.
 */
public class ScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
    }

    public void choose(View view) {
        Intent intent = new Intent(this, ChangeOrientationService.class);
        // The tag must be a decimal string; a missing or non-numeric tag makes parseInt throw.
        intent.putExtra("orientation", Integer.parseInt((String) view.getTag()));
        startService(intent);
    }
}
