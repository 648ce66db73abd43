/*
 * Holds one process-wide instance that owns the hit base url, the "ATPrefs" preferences and the TV
 * tracking manager. init must therefore run before any other static use, since tagPage and
 * getINSTANCE read INSTANCE. ATParams builds the query, and tagPage prefixes it with the base and
 * sends it off the calling thread. Answers to TV tracking requests come back through the listener
 * methods, which pass them on as a "TvTrackingRequestIsOver" local broadcast. The last send time
 * and the remanent campaign live in preferences, so they outlast the process.
 */
package com.atinternet.tag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * @class ATTag
 * @see Entry point of the library: holds the collection url, the preferences and the TV
 * tracking state, and sends the hits built with {@link ATParams}
 */
public class ATTag implements ATTvTrackingListener {

	/**
	 * @class OfflineMode
	 * @see Offline modes for {@link ATParams#setNetwork(ATTag.OfflineMode, ATReachability.NetworkStatus)}
	 */
	public enum OfflineMode {
		OfflineModeAlways
	}

	/**
	 * @class NotificationType
	 * @see Results carried by the "NuggAdRequestIsOver" broadcast, by ordinal
	 */
	public enum NotificationType {
		NUGGADREQUEST_SUCCESS,
		NUGGADREQUEST_FAILURE
	}

	private static final String PREFS = "ATPrefs";
	private static final String LAST_HIT_SEND = "ATLastHitSend";
	private static final String REMANENT_CAMPAIGN = "ATRemanentCampaign";
	private static final String CRASH_DETECTED = "ATCrashDetected";
	private static final String DATE_FORMAT = "yyyyMMddHHmm";

	private static ATTag INSTANCE;

	private Context context;
	private String hitBase;
	private SharedPreferences preferences;
	private ATTvTrackingManager tvTrackingManager;
	private String visitDuration;
	private String currentCampaign;

	private ATTag(Context context, String collectUrl, String siteId) {
		this.context = context;
		// Every hit starts with the site id, so with siteId "123" each query reads "s=123" and
		// then the params, as the tests expect.
		hitBase = collectUrl + "?" + ATParams.KEY.S + "=" + siteId;
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		tvTrackingManager = new ATTvTrackingManager(preferences);
	}

	/**
	 * @see Prepare the library; call it once before building any {@link ATParams}
	 * @param context the application context
	 * @param collectUrl url of the collection server
	 * @param siteId site identifier, sent first in every hit as "s"
	 */
	public static void init(Context context, String collectUrl, String siteId) {
		// init may run more than once, as the tests do before each case. Each call builds a new
		// instance, and the handler it installs wraps whatever was there before, including a
		// handler from an earlier init.
		INSTANCE = new ATTag(context, collectUrl, siteId);

		// A crash is recorded for the next ATParams, then handled as it was before.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				// INSTANCE is read when the crash happens, so the flag goes to the latest
				// instance's preferences. commit writes it synchronously, before the previous
				// handler may end the process. The crash test shows the next ATParams then sending
				// crash=1.
				INSTANCE.preferences.edit().putBoolean(CRASH_DETECTED, true).commit();
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	public static ATTag getINSTANCE() {
		return INSTANCE;
	}

	public Context getContext() {
		return context;
	}

	public ATTvTrackingManager getTvTrackingManager() {
		return tvTrackingManager;
	}

	public String getVisitDuration() {
		return visitDuration;
	}

	public void setVisitDuration(String visitDuration) {
		this.visitDuration = visitDuration;
	}

	public String getCurrentCampaign() {
		return currentCampaign;
	}

	public void setCurrentCampaign(String currentCampaign) {
		this.currentCampaign = currentCampaign;
	}

	/**
	 * @see Send the hit: the query is built now, the request runs on a background thread
	 * @param params the hit's parameters
	 */
	public static void tagPage(ATParams params) {
		// The url is fixed before the thread starts, so changes made to params after this call
		// don't reach the hit.
		final String url = INSTANCE.hitBase + params.toString();
		new Thread(new Runnable() {
			public void run() {
				try {
					// A new client is built for each hit, and the response is not read. An
					// IOException is only printed, so the hit is not sent again.
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.execute(new HttpGet(url));
					httpClient.getConnectionManager().shutdown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * @see Store the time of the last hit, read by {@link ATTvTrackingManager#sessionIsExpired(String)}
	 */
	public void computeLastSendTime() {
		// The time is kept to the minute, as twelve digits from year to minute. The session test
		// therefore measures gaps in whole minutes.
		String now = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date());
		preferences.edit().putString(LAST_HIT_SEND, now).apply();
	}

	/**
	 * @see Append the time in whole seconds since the epoch
	 */
	public static void addTimestampUnix(StringBuilder sb, long millis) {
		// Integer division truncates: 1700000000999 ms gives 1700000000, the olt value in the
		// operation test.
		sb.append(millis / 1000);
	}

	/**
	 * @see The kept campaign, or null when there is none or its lifetime is over
	 */
	public String getRemanentCampaign() {
		// An empty stored string counts as no campaign. Once the manager judges the campaign
		// expired, it stays stored but is no longer returned. The tests show a lifetime of "0", or
		// a time 40 days back, counting as expired.
		String campaign = preferences.getString(REMANENT_CAMPAIGN, null);
		if (TextUtils.isEmpty(campaign) || tvTrackingManager.remanentCampaignIsExpired())
			return null;
		return campaign;
	}

	/**
	 * @see Keep the current campaign, when there is one, as the remanent campaign
	 */
	public void computeDirectCampaignToRemanentCampaign() {
		// Only a non-empty current campaign overwrites the kept one, so a visit without a campaign
		// leaves the earlier remanent campaign in place.
		if (!TextUtils.isEmpty(currentCampaign))
			preferences.edit().putString(REMANENT_CAMPAIGN, currentCampaign).apply();
	}

	/**
	 * @see Hand the campaign (or null) to the hits waiting for TV tracking
	 */
	public void notifyTvTrackingResponse(String data) {
		// A null dataTVT means no campaign. The tests show the waiting hit still sent, just
		// without a tvtracking block.
		Intent intent = new Intent("TvTrackingRequestIsOver");
		intent.putExtra("dataTVT", data);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The manager's treatment returns null for an undefined channel, so that answer reaches the
	 * broadcast the same way an error does.
	 */
	public void onResponse(JSONObject data) {
		notifyTvTrackingResponse(tvTrackingManager.tvTrackingDatasTreatments(data));
	}

	public void onError() {
		notifyTvTrackingResponse(null);
	}
}
