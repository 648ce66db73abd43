/*
 * Applies TV tracking campaign rules to entries kept in SharedPreferences. sessionIsExpired
 * compares the minutes since the stored ATLastHitSend time with a session length, and
 * checkSessionTime calls computeDirectCampaignToRemanentCampaign on the ATTag instance once that
 * has expired. tvTrackingDatasTreatments screens server JSON, fills undefined priority and
 * lifetime with defaults and stores the priority that getPriority returns later.
 * remanentCampaignIsExpired checks the stored ATRemanentCampaign JSON against its lifetime in
 * days, and getResponseData reads an HTTP entity body into one string.
 */
package com.atinternet.tag;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ATTvTrackingManager {
	private static final String PRIORITY = "priority";
	private static final String CHANNEL = "channel";
	private static final String LIFETIME = "lifetime";
	private static final String TIME = "time";
	private static final String UNDEFINED = "undefined";
	private static final String JSON_PATTERN_FORMAT = "yyyy-MM-dd";
	private static final String DATE_FORMAT = "yyyyMMddHHmm";
	private static final int JSON_DATE_LENGTH = 10;

	private SharedPreferences preferences;
	/**
	 * Set by tvTrackingDatasTreatments; while null, getPriority reports "1".
	 */
	private String priority;

	public ATTvTrackingManager(SharedPreferences prefs) {
		preferences = prefs;
	}

	/**
	 * Return true if the last use is out of the session duration
	 *
	 * @param sessionDurationString
	 */
	public boolean sessionIsExpired(String sessionDurationString) {
		long lastSendDate = 0, now = new Date().getTime();
		SimpleDateFormat datePattern = new SimpleDateFormat(DATE_FORMAT,
				Locale.getDefault());

		// A null duration never counts as expired.
		if (sessionDurationString != null) {
			// The duration is in minutes, since both dates are cut down to minutes below; a
			// non-numeric string throws NumberFormatException out of the method.
			long sessionDuration = Long.parseLong(sessionDurationString);
			try {
				// A missing entry yields an empty string, which fails to parse and leaves
				// lastSendDate at 0, so the session counts as expired.
				lastSendDate = datePattern.parse(preferences.getString(
						"ATLastHitSend", "")).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Whole minutes by integer division. Example: duration 30, last send 10:00, now 10:29
			// gives 29, not expired; at 10:30 it gives 30 and returns true.
			lastSendDate /= 60000;
			now /= 60000;
			if (now - lastSendDate >= sessionDuration)
				return true;
		}
		return false;
	}

	public static String getResponseData(HttpEntity httpEntity) {
		StringBuilder response = new StringBuilder();
		BufferedReader reader = null;

		try {
			InputStream content = httpEntity.getContent();
			reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			// readLine drops line endings, so lines are joined with no separator; an IOException
			// returns what was read so far.
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream even after a read error.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response.toString();
	}

	/**
	 * Return the TvTracking data from the server treaty
	 *
	 * @param data
	 * @return
	 */
	public String tvTrackingDatasTreatments(JSONObject data) {
		try {
			// An undefined channel discards the data with null and leaves priority unchanged.
			if (undefinedCampaign(data))
				return null;

			// Defaults are written into data itself, so the caller's object changes too. A missing
			// priority or lifetime key makes get throw JSONException; it is caught and the partly
			// edited data is still returned.
			if (data.get(PRIORITY).equals(UNDEFINED))
				data.put(PRIORITY, "1");

			if (data.get(LIFETIME).equals(UNDEFINED))
				data.put(LIFETIME, "30");

			priority = data.get(PRIORITY).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}

	/**
	 * Return true if the remanent campaign is out of the lifetime
	 */
	public boolean remanentCampaignIsExpired() {
		SimpleDateFormat jsonDatePattern = new SimpleDateFormat(
				JSON_PATTERN_FORMAT, Locale.getDefault());
		String remanentCampaignString = preferences.getString(
				"ATRemanentCampaign", null);
		// Nothing stored means no campaign to expire.
		if (remanentCampaignString != null && !remanentCampaignString.isEmpty()) {
			long remanentCampaignTime = 0;
			long lifetime = 0;
			try {
				JSONObject remanentCampaignData = new JSONObject(
						remanentCampaignString);
				// Only the yyyy-MM-dd part is parsed. Any exception leaves the later values at 0,
				// so for a stored date not in the future the check below returns true.
				remanentCampaignTime = jsonDatePattern.parse(
						getDateFromJSONData(remanentCampaignData.get(TIME)
								.toString())).getTime();
				lifetime = Long.parseLong(remanentCampaignData.get(LIFETIME)
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long nowDays = getDaysFromMillis(new Date().getTime());
			remanentCampaignTime = getDaysFromMillis(remanentCampaignTime);

			// Example: lifetime 30 and a date stored 10 days ago gives 10 >= 30, false; 30 days
			// ago it returns true.
			if (nowDays - remanentCampaignTime >= lifetime)
				return true;
		}
		return false;
	}

	private long getDaysFromMillis(long millis) {
		// Whole days since the epoch, dividing by 86,400,000 ms and dropping any part of a day.
		return millis / (3600 * 24 * 1000);
	}

	public void checkSessionTime(String sessionDuration) {
		if (sessionIsExpired(sessionDuration)) {
			ATTag.getINSTANCE().computeDirectCampaignToRemanentCampaign();
		}
	}

	/**
	 * Return true if the channel key in the json object is undefined
	 *
	 * @param data
	 * @return true if the channel value equals "undefined"
	 * @throws JSONException
	 */
	private static boolean undefinedCampaign(JSONObject data)
			throws JSONException {
		// Returns false when there is no channel key; String.valueOf lets non-string values be
		// compared by their text.
		Iterator<String> iter = data.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(CHANNEL)) {
				String value = String.valueOf(data.get(key));
				return value.equals(UNDEFINED);
			}
		}
		return false;
	}

	/**
	 * Get date only from String data. Ex : 2014-05-12 from 2014-05-12 14:23:12
	 *
	 * @param data
	 */

	private String getDateFromJSONData(String data) {
		// Needs at least ten characters, else substring throws StringIndexOutOfBoundsException,
		// which remanentCampaignIsExpired does not catch.
		return data.substring(0, JSON_DATE_LENGTH);
	}

	/**
	 * Return the priority value
	 */
	public String getPriority() {
		return (priority != null) ? priority : "1";
	}

}
