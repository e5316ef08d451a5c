/*
 * Time helpers that take long values as seconds since the epoch, except isSameDate, which takes
 * milliseconds. Date strings use "yyyy-MM-dd HH:mm:ss" and go through parseTime, which returns
 * null for empty or unparseable text. Each string-based check decides for itself what that null
 * means.
 */
package com.ft.login.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	/*
	 * 日期格式化
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;

	public static long getDurationSinceNow(long end) {
		// Scales seconds to milliseconds, so the result turns negative once end has passed.
		return end * 1000 - System.currentTimeMillis();
	}

	public static boolean isExpired(long end) {
		return (end <= System.currentTimeMillis() / 1000);
	}

	// 剩余天数，已过期返回-1
	public static int getLeftDays(long end) {
		// End 5 days and 1 hour ahead gives 5, because integer division truncates; a value at or
		// before now gives -1.
		return isExpired(end) ? -1 : (int) (((end - System.currentTimeMillis() / 1000) * 1000) / DAY);
	}

	public static String getDate(long time) {
		return getTimeFormat(time, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getTimeFormat(long time, String formatString) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(time * 1000);
		CharSequence sb = DateFormat.format(formatString, cal);
		return sb.toString();
	}

	public static boolean isExpired(String expire_time) {
		// Empty text counts as expired, while unparseable text falls through to false; a null
		// string throws here.
		if(expire_time.isEmpty()){
			return true;
		}
		Date date = parseTime(expire_time);
		if (date != null) {
			Date curDate = new Date();
			return curDate.after(date);
		}
		return false;
	}
	public static boolean isExpireSoon(String expireTime){
		Date expire = parseTime(expireTime);
		if(expire != null){
			long diff = (expire.getTime() - new Date().getTime());
			// A time already past gives a negative diff and so also counts as expiring soon.
			if (diff < 3 * DAY){ // 三天内即将过期
				return true;
			}
		}
		return false;
	}

	public static boolean isToday(String dateString) {
		Calendar pre = Calendar.getInstance();
		int cy = pre.get(Calendar.YEAR);
		int cm = pre.get(Calendar.MONTH);
		int cd = pre.get(Calendar.DAY_OF_MONTH);

		boolean result = false;
		Date date = parseTime(dateString);
		if (date != null) {
			pre.setTimeInMillis(date.getTime());
			result = (pre.get(Calendar.YEAR) == cy && pre.get(Calendar.MONTH) == cm && pre.get(Calendar.DAY_OF_MONTH) == cd);
		}
		return result;
	}

	public static boolean isSameDate(long date1, long date2){
		Date d1 = new Date(date1);
		Date d2 = new Date(date2);

		// Compares calendar days in the default time zone, so two instants 1 ms apart across
		// midnight differ.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(d1).equals(sdf.format(d2));
	}

	public static Date parseTime(String dateString) {
		return parseTime(dateString, "yyyy-MM-dd HH:mm:ss");
	}

	public static Date parseTime(String dateString, String format) {
		Date date = null;
		if (!TextUtils.isEmpty(dateString) && !TextUtils.isEmpty(format)) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			try {
				date = sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return date;
	}
}
