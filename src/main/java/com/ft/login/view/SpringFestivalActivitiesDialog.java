/*
 * Wraps a non-cancelable Dialog on the spring_festival_activities layout, offering show and
 * dismiss and letting the caller attach click handlers to its close and activity images.
 */
package com.ft.login.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.ft.login.R;

public class SpringFestivalActivitiesDialog {
    private final Dialog urlDia;
    private final Context mContext;
    private final ImageView closeIv;
    private final ImageView activitysIv;
    /**
     * The views are looked up right after setContentView, so the setters can be used as soon as
     * the object exists, before show().
     */
    public SpringFestivalActivitiesDialog(Context mContext) {
        this.mContext = mContext;
        urlDia = new Dialog(mContext, R.style.edit_AlertDialog_style);
        urlDia.setContentView(R.layout.spring_festival_activities);
        // Neither an outside touch nor the back key closes the dialog, so closing is left to
        // dismiss(), for example from the close listener.
        urlDia.setCanceledOnTouchOutside(false);
        urlDia.setCancelable(false);
        closeIv = urlDia.findViewById(R.id.close_iv);
        activitysIv = urlDia.findViewById(R.id.activitys_iv);
    }

    public void show(){
        // The isShowing check stops repeated show() calls from showing the dialog again.
        if (urlDia != null && !urlDia.isShowing()){
            urlDia.show();
        }
    }

    public void dismiss(){
        if (urlDia != null){
            urlDia.dismiss();
        }
    }

    public void setCloseOnClickListener(View.OnClickListener onClickListener){
        closeIv.setOnClickListener(onClickListener);
    }

    public void setActivitysOnClickListener(View.OnClickListener onClickListener){
        activitysIv.setOnClickListener(onClickListener);
    }

    /**
     * Cancelling is turned off in the constructor, so back presses and outside touches do not fire
     * this listener, and dismiss() does not cancel either.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener){
        urlDia.setOnCancelListener(onCancelListener);
    }

}
