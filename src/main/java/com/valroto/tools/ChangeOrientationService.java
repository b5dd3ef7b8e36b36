package com.valroto.tools;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class ChangeOrientationService extends Service {
    private final IBinder binder = new ChangeOrientationService.LocalBinder();
    // The overlay now in force. It outlives the service, which stops itself after each start.
    private static View overlay;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder{
    }

    /**
     * A zero-size overlay whose screenOrientation forces the display orientation while it is
     * attached.
     */
    public class OrientationLayoutParams extends WindowManager.LayoutParams{
        public OrientationLayoutParams(int orientation) {
            super(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBX_8888);
            gravity=Gravity.TOP;
            screenOrientation=orientation;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        ChangeOrientationService.OrientationLayoutParams params = new ChangeOrientationService.OrientationLayoutParams(intent.getIntExtra("orientation",0));
        // Replaces the constructor's type. From API 26, app overlays must use
        // TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
        params.type = android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window manager keeps this view after stopSelf, so the orientation stays in force.
        // Each start replaces the previous view, so the latest choice is the one in force.
        if (overlay != null) {
            windowManager.removeView(overlay);
        }
        overlay = new View(this);
        windowManager.addView(overlay, params);
        stopSelf();
        // Not sticky, so the system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }
}
