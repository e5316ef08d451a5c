package com.github.shadowsocks.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class ScreenShotTools {

    /**
     * 截屏（不含状态栏）：draws the window and returns the part below the status bar, at most
     * height pixels tall; null when the window has no size yet.
     */
    public static Bitmap takeScreenShot_NoTitle(Activity activity, int height) {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth();
        if (width <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap full = Bitmap.createBitmap(width, view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(full));

        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = Math.max(0, Math.min(frame.top, full.getHeight() - 1));
        int shotHeight = Math.min(height, full.getHeight() - statusBarHeight);
        if (shotHeight <= 0) {
            full.recycle();
            return null;
        }
        Bitmap shot = Bitmap.createBitmap(full, 0, statusBarHeight, width, shotHeight);
        if (shot != full) {
            full.recycle();
        }
        return shot;
    }
}
