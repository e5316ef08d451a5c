/*
 * Stores ad data in one private SharedPreferences file named "AdPage" through a single shared
 * instance. The file holds three kinds of data: the fields of one cached ad page, integer settings
 * for start, banner and interstitial ads, and a per-ad log of behaviour events waiting to be
 * reported. saveAdPage merges into what is already stored, and getAdPage rebuilds an AdPageData
 * with defaults for missing keys. clearAd wipes the whole file, while clearBehaviorReport removes
 * only the event log. Every write uses apply(), so it reaches disk in the background.
 */
package com.ft.login.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ft.login.bean.AdPageData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AdPreference {

    private static AdPreference adPreference = null;
    /**
     * Holds the application context passed in by getInstance, so no Activity is kept alive by the
     * singleton.
     */
    private static Context mContext = null;

    private static final String AdPage = "AdPage";
    private static final String LINK_URL_KEY = "linkUrl";
    private static final String PIC_URL_KEY = "picUrl";
    private static final String ID_KEY = "id";
    private static final String CONTENT_KEY = "content";
    private static final String TITLE_KEY = "title";
    private static final String DISPLAY_SECOND_KEY = "displaySecond";
    private static final String UPDATE_TIME_KEY = "updateTime";
    private static final String ACT_TYPE_KEY = "actType";
    private static final String AD_BEHAVIOR_KEY = "adBehavior";
    private static final String AD_TYPE_START_KEY = "adTypeOfStart";
    private static final String AD_TYPE_BANNER_KEY = "adTypeOfBanner";
    private static final String AD_FROM_INTERSTITIAL_KEY = "adFromOfInterstitial";

    private AdPreference(Context context) {
        this.mContext = context;
    }

    /**
     * Double-checked locking creates the instance once. Only the first caller's context is used,
     * and later contexts are ignored.
     */
    public static AdPreference getInstance(Context context) {
        if (adPreference == null) {
            synchronized (AdPreference.class) {
                if (adPreference == null) {
                    adPreference = new AdPreference(context.getApplicationContext());
                }
            }
        }
        return adPreference;
    }

    /**
     * Only non-zero ints and non-null, non-empty strings are written. A zero or empty field leaves
     * the earlier stored value in place: saving a countdown of 0 keeps the previous countdown.
     * Only clearAd removes a single field.
     */
    public void saveAdPage(AdPageData Ad) {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (Ad.getId() != 0) {
            editor.putInt(ID_KEY, Ad.getId());
        }
        if (Ad.getImg_url() != null && !Ad.getImg_url().equals("")) {
            editor.putString(PIC_URL_KEY, Ad.getImg_url());
        }
        if (Ad.getJump_url() != null && !Ad.getJump_url().equals("")) {
            editor.putString(LINK_URL_KEY, Ad.getJump_url());
        }
        if (Ad.getCountdown() != 0) {
            editor.putInt(DISPLAY_SECOND_KEY, Ad.getCountdown());
        }
        if (Ad.getUpdated_at() != null && !Ad.getUpdated_at().equals("")) {
            editor.putString(UPDATE_TIME_KEY, Ad.getUpdated_at());
        }
        if (Ad.getAct_type() != 0) {
            editor.putInt(ACT_TYPE_KEY, Ad.getAct_type());
        }
        if (Ad.getTitle() != null && !Ad.getTitle().equals("")) {
            editor.putString(TITLE_KEY, Ad.getTitle());
        }
        if (Ad.getContent() != null && !Ad.getContent().equals("")) {
            editor.putString(CONTENT_KEY, Ad.getContent());
        }
        editor.apply();
    }

    /**
     * Never returns null. Keys that were never saved read as 0 or "", so an empty file gives an
     * AdPageData with all defaults.
     */
    public AdPageData getAdPage() {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        AdPageData ad = new AdPageData();
        ad.setId(sp.getInt(ID_KEY, 0));
        ad.setImg_url(sp.getString(PIC_URL_KEY, ""));
        ad.setJump_url(sp.getString(LINK_URL_KEY, ""));
        ad.setCountdown(sp.getInt(DISPLAY_SECOND_KEY, 0));
        ad.setUpdated_at(sp.getString(UPDATE_TIME_KEY, ""));
        ad.setAct_type(sp.getInt(ACT_TYPE_KEY, 0));
        ad.setTitle(sp.getString(TITLE_KEY, ""));
        ad.setContent(sp.getString(CONTENT_KEY, ""));
        return ad;
    }

    public void clearAd() {
        // clear() empties the whole "AdPage" file, so the banner, start and interstitial settings
        // and the behaviour log are removed too.
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }

    public void saveAdTypeOfBanner(int act_type) {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(AD_TYPE_BANNER_KEY, act_type);
        editor.apply();
    }

    public int getAdTypeOfBanner() {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        return sp.getInt(AD_TYPE_BANNER_KEY, -1);//-1无广告
    }

    public void saveAdTypeOfStart(int act_type) {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(AD_TYPE_START_KEY, act_type);
        editor.apply();
    }

    public void saveAdFromOfInterstitial(int from) {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(AD_FROM_INTERSTITIAL_KEY, from);
        editor.apply();
    }

    public int getAdFromOfInterstitial() {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        return sp.getInt(AD_FROM_INTERSTITIAL_KEY, -1);//-1默认
    }

    public int getAdTypeOfStart() {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        return sp.getInt(AD_TYPE_START_KEY, -1);//-1无广告
    }

    // Entries are stored as "adId|event,event,..."
    public void saveAdBehaviorReport(int ad_id, String type) {
        // The set from getStringSet must not be changed in place, so a copy is edited and the
        // whole set is written back. For example, an existing "7|show" and a call with (7,
        // "click") give "7|show,click".
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String oldAd = null;
        Set<String> set = sp.getStringSet(AD_BEHAVIOR_KEY, null);
        if (set == null) {
            set = new HashSet<>();
        } else {
            set = new HashSet<>(set);
        }
        Iterator<String> setIterator = set.iterator();
        while (setIterator.hasNext()) {
            String str = setIterator.next();
            // Matching on the id plus the separator keeps id 1 from matching an entry such as
            // "12|show".
            if (str.startsWith(ad_id + "|")) {
                oldAd = str;
                break;
            }
        }
        String newAd;
        if (oldAd != null) {
            // The old entry is removed before the longer one is added, so each ad id keeps exactly
            // one entry in the set.
            set.remove(oldAd);
            newAd = oldAd + "," + type;
        } else {
            newAd = ad_id + "|" + type;
        }
        set.add(newAd);
        editor.putStringSet(AD_BEHAVIOR_KEY, set);
        editor.apply();
    }

    public void saveAdBehaviorReport(List<AdEvents> list) {
        // Each item's events string is appended as a whole, so a comma-joined value such as
        // "show,click" is added to that id's entry as it is.
        for (AdEvents ae : list) {
            saveAdBehaviorReport(ae.ad_id, ae.events);
        }
    }

    /**
     * The returned list order follows the set's iteration order, which is not defined.
     */
    public List<AdEvents> getAdBehaviorReport() {
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Set<String> set = sp.getStringSet(AD_BEHAVIOR_KEY, null);
        List<AdEvents> list = new ArrayList<>();
        if (set != null) {
            Iterator<String> setIterator = set.iterator();
            while (setIterator.hasNext()) {
                String newAd = setIterator.next();
                // Only entries that split into exactly two parts are returned. "7|show,click"
                // gives ad_id 7 and events "show,click". An event containing '|' makes three
                // parts, so that entry is skipped. An empty event leaves "7|", which split reduces
                // to one part, so it is skipped as well.
                String[] ds = newAd.split("\\|");
                if (ds.length == 2) {
                    AdEvents ae = new AdEvents();
                    ae.ad_id = Integer.parseInt(ds[0]);
                    ae.events = ds[1];
                    list.add(ae);
                }
            }
        }
        return list;
    }

    public void clearBehaviorReport() {
        // Removes only the behaviour log; the ad page fields and the type settings stay.
        SharedPreferences sp = mContext.getSharedPreferences(AdPage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(AD_BEHAVIOR_KEY);
        editor.apply();
    }

    /**
     * Holds one ad's log entry; events is the comma-joined list of event names recorded for ad_id.
     */
    public static class AdEvents {
        public int ad_id;
        public String events;
    }
}
