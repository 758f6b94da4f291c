/*
 * Loads the user's fields from SharedPreferences in the constructor and writes them all back in
 * save. From the stored due date, it derives the weeks and days of pregnancy by counting from 280
 * days before that date.
 */
package com.taltavel.tenmonthbaby.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltavel.babynet.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The signed-in mother: account, name and due date, kept in the "user_info" preferences. The due
 * date is stored as yyyy-MM-dd under "birth_day", where WaveFile reads it too.
 */
public class Pregnant {
	private static final String PREFS = "user_info";
	private static final String UID = "uid";
	private static final String PWD = "pwd";
	private static final String NAME = "name";
	private static final String BIRTH = "birth_day";
	/** A pregnancy lasts 280 days up to the due date. */
	private static final int PREGNANCY_DAYS = 280;
	/**
	 * The L suffix makes the product a long; 280 * DAY_MILLIS in getTime also becomes long because
	 * of it.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public String uid;
	public String pwd;
	public String name;
	/** The due date as yyyy-MM-dd. */
	public String birth;

	private final Context context;

	public Pregnant(Context context) {
		this.context = context;
		SharedPreferences sp = prefs();
		// Keys that are absent come back as null, so every field may be null until it is set and
		// saved.
		uid = sp.getString(UID, null);
		pwd = sp.getString(PWD, null);
		name = sp.getString(NAME, null);
		birth = sp.getString(BIRTH, null);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static SimpleDateFormat dateFormat() {
		// A new formatter is made on every call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	}

	/**
	 * The due date at midnight; today while none is set.
	 */
	public Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		if (birth != null) {
			try {
				// A parse failure leaves c at the current time, the same as when no date is set.
				c.setTime(dateFormat().parse(birth));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return c;
	}

	/**
	 * @param month zero-based, as Calendar.MONTH
	 */
	public void setDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the time of day, so the stored date is exactly the given calendar day;
		// month 2 comes out as "03".
		c.clear();
		c.set(year, month, day);
		birth = dateFormat().format(c.getTime());
	}

	public void save() {
		// commit writes synchronously on the calling thread.
		prefs().edit().putString(UID, uid).putString(PWD, pwd)
				.putString(NAME, name).putString(BIRTH, birth).commit();
	}

	public void clear() {
		// Clears the whole "user_info" file, not just the four keys.
		prefs().edit().clear().commit();
		uid = null;
		pwd = null;
		name = null;
		birth = null;
	}

	/**
	 * Weeks and days of pregnancy today, e.g. "32 weeks 5 days".
	 */
	public String getTimeStr() {
		// With no due date set, due equals now, so the result is "40 weeks 0 days".
		int[] times = getTime(getCalendar(), Calendar.getInstance());
		return times[0] + context.getString(R.string.week) + times[1]
				+ context.getString(R.string.day);
	}

	public static int[] getTime(Calendar due, Calendar t) {
		return getTime(due.getTimeInMillis(), t.getTimeInMillis());
	}

	/**
	 * Weeks and days of pregnancy at t, counted from 280 days before the due date.
	 */
	public static int[] getTime(long due, long t) {
		// Counts whole days since the start date, truncated. For a t 52 days before the due date:
		// 280 − 52 = 228 days, giving {32, 4}. A t earlier than the start gives negative values.
		long days = (t - (due - PREGNANCY_DAYS * DAY_MILLIS)) / DAY_MILLIS;
		return new int[] { (int) (days / 7), (int) (days % 7) };
	}
}
