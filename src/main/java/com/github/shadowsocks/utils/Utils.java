/*
 * Static helpers for screens: two send start or stop actions to ShadowsocksVpnService, one
 * cross-fades two views, and one converts dp to pixels.
 */
package com.github.shadowsocks.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;

import com.github.shadowsocks.ShadowsocksVpnService;

public class Utils {

    public static void startSsService(Context context) {
        // Stopping also goes through startService; the two methods differ only in the action set
        // on the intent.
        context.startService(new Intent(context, ShadowsocksVpnService.class)
                .setAction(ShadowsocksVpnService.ACTION_START));
    }

    public static void stopSsService(Context context) {
        context.startService(new Intent(context, ShadowsocksVpnService.class)
                .setAction(ShadowsocksVpnService.ACTION_STOP));
    }

    /**
     * Fades "to" in over "from", then hides "from" (GONE).
     */
    public static void crossFade(Context context, final View from, View to) {
        int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Starting fully transparent but visible lets the fade-in show at once while "from" fades
        // out over the same duration.
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        to.animate().alpha(1f).setDuration(shortAnimTime);
        // GONE is applied only when the fade-out ends, so "from" keeps its space until then.
        from.animate().alpha(0f).setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
            }
        });
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension scales by display density and Math.round rounds to the nearest pixel: 3
        // dp at density 1.5 gives 4.5, then 5 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
