/*
 * Covers the TV tracking flow: a hit that asks for it waits for the loopback /tvtracking answer,
 * which is added under tvtracking inside stc. Within one session the stored campaign is reused
 * without asking again. Once the session ends, a new campaign is fetched and the old one goes out
 * as remanent. Session expiry, remanent lifetime and the defaults of the data treatment are also
 * checked directly against the preferences.
 */
package com.atinternet.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class TvTrackingTest extends CollectServerCase {

	private JSONObject sendWithTvTracking(String query, String visitDuration) throws Exception {
		ATParams params = new ATParams();
		params.setPage("tv");
		params.put(ATParams.KEY.STC, "{\"a\":\"1\"}");
		// The stub turns the query parameters into the campaign JSON, and visitDuration is the
		// session length in minutes given to sessionIsExpired.
		params.askTvTracking(tvTrackingUrl + query, visitDuration, ATTag.getINSTANCE());
		params.xt_sendTag();
		Map<String, String> hit = awaitHitParams();
		assertEquals("tv", hit.get("p"));
		JSONObject stc = new JSONObject(hit.get("stc"));
		assertEquals("1", stc.getString("a"));
		// optJSONObject gives null when the hit has no tvtracking block.
		return stc.optJSONObject("tvtracking");
	}

	@Test
	public void campaignIsFetchedThenKeptThenRemanent() throws Exception {
		JSONObject first = sendWithTvTracking("?channel=ch1&priority=2&lifetime=30", "30");
		assertEquals("ch1", first.getJSONObject("direct").getString("channel"));
		assertEquals("2", first.getJSONObject("direct").getString("priority"));
		assertFalse(first.has("remanent"));
		assertEquals(1, server.tvTrackingRequests.get());

		// With a duration of 30 and a hit just sent, the session is still open, so the stored ch1
		// is reused and the server is not asked again.
		JSONObject inSession = sendWithTvTracking("?channel=ch2&priority=1&lifetime=30", "30");
		assertEquals("ch1", inSession.getJSONObject("direct").getString("channel"));
		assertEquals(1, server.tvTrackingRequests.get());

		// A duration of 0 ends the session at once, so ch2 is fetched and the earlier ch1 now goes
		// out as remanent.
		JSONObject expired = sendWithTvTracking("?channel=ch2&priority=1&lifetime=30", "0");
		assertEquals("ch2", expired.getJSONObject("direct").getString("channel"));
		assertEquals("ch1", expired.getJSONObject("remanent").getString("channel"));
		assertEquals(2, server.tvTrackingRequests.get());
	}

	@Test
	public void failedFetchOrUndefinedChannelStillSendsTheHit() throws Exception {
		// A 404 and an undefined channel both count as no campaign. Each asked the server once,
		// and each hit still went out.
		assertNull(sendWithTvTracking("", "30"));
		assertNull(sendWithTvTracking("?channel=undefined&priority=1&lifetime=30", "0"));
		assertEquals(2, server.tvTrackingRequests.get());
	}

	@Test
	public void sessionExpiry() {
		SharedPreferences prefs = ATTag.getINSTANCE().getContext().getSharedPreferences("ATPrefs", Context.MODE_PRIVATE);
		ATTvTrackingManager manager = new ATTvTrackingManager(prefs);
		// With no ATLastHitSend stored, any duration counts as expired, while a null duration
		// never does.
		assertTrue(manager.sessionIsExpired("30"));
		assertFalse(manager.sessionIsExpired(null));

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
		long now = System.currentTimeMillis();
		// Times are stored to the minute, so 29 minutes back is inside a 30-minute session and 30
		// minutes back is outside it.
		prefs.edit().putString("ATLastHitSend", format.format(new Date(now - 29 * 60000L))).commit();
		assertFalse(manager.sessionIsExpired("30"));
		prefs.edit().putString("ATLastHitSend", format.format(new Date(now - 30 * 60000L))).commit();
		assertTrue(manager.sessionIsExpired("30"));
		ATTag.getINSTANCE().computeLastSendTime();
		// Right after computeLastSendTime, a 1-minute session is open and a 0-minute one is
		// already closed.
		assertFalse(manager.sessionIsExpired("1"));
		assertTrue(manager.sessionIsExpired("0"));
	}

	@Test
	public void remanentCampaignExpiresAfterItsLifetime() throws Exception {
		ATTag tag = ATTag.getINSTANCE();
		// This matches the time format the stub server writes into campaigns, so the manager reads
		// time here just as it does from a fetched campaign.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String today = format.format(new Date());
		// Forty days back is past a lifetime of "30", while today is within it.
		String longAgo = format.format(new Date(System.currentTimeMillis() - 40 * 24 * 3600000L));
		assertNull(tag.getRemanentCampaign());

		tag.setCurrentCampaign("{\"channel\":\"ch1\",\"lifetime\":\"30\",\"time\":\"" + today + "\"}");
		tag.computeDirectCampaignToRemanentCampaign();
		assertFalse(tag.getTvTrackingManager().remanentCampaignIsExpired());
		assertEquals("ch1", new JSONObject(tag.getRemanentCampaign()).getString("channel"));

		tag.setCurrentCampaign("{\"channel\":\"ch1\",\"lifetime\":\"0\",\"time\":\"" + today + "\"}");
		tag.computeDirectCampaignToRemanentCampaign();
		// A lifetime of "0" expires the campaign at once, after which getRemanentCampaign hides
		// it.
		assertTrue(tag.getTvTrackingManager().remanentCampaignIsExpired());
		assertNull(tag.getRemanentCampaign());

		tag.setCurrentCampaign("{\"channel\":\"ch1\",\"lifetime\":\"30\",\"time\":\"" + longAgo + "\"}");
		tag.computeDirectCampaignToRemanentCampaign();
		assertTrue(tag.getTvTrackingManager().remanentCampaignIsExpired());
	}

	@Test
	public void treatmentsApplyDefaultsAndDropUndefinedChannel() throws Exception {
		ATTvTrackingManager manager = ATTag.getINSTANCE().getTvTrackingManager();
		// An undefined priority falls back to "1" and an undefined lifetime to "30", and the
		// manager remembers the last priority it treated.
		JSONObject defaults = new JSONObject(manager.tvTrackingDatasTreatments(
				new JSONObject("{\"channel\":\"ch1\",\"priority\":\"undefined\",\"lifetime\":\"undefined\"}")));
		assertEquals("1", defaults.getString("priority"));
		assertEquals("30", defaults.getString("lifetime"));
		assertEquals("1", manager.getPriority());

		manager.tvTrackingDatasTreatments(new JSONObject("{\"channel\":\"ch1\",\"priority\":\"3\",\"lifetime\":\"7\"}"));
		assertEquals("3", manager.getPriority());
		// An undefined channel drops the whole campaign, so the treatment returns null.
		assertNull(manager.tvTrackingDatasTreatments(new JSONObject("{\"channel\":\"undefined\",\"priority\":\"3\"}")));
	}
}
