/*
 * Checks that a NuggAd prediction request holds a hit back until its answer broadcast arrives, and
 * that the answer is merged into the stc JSON param. The prediction stub answers at once with the
 * content and style asked for. One test overrides it to broadcast with no result at all.
 */
package com.atinternet.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import ad.nugg.android.NuggAdPrediction;

public class NuggAdTest extends CollectServerCase {

	private Context context() {
		return ATTag.getINSTANCE().getContext();
	}

	private void askNuggAd(ATParams params, NuggAdPrediction prediction) {
		params.askNuggAd(NuggAdPrediction.Content.NUGG_AD_TG_CONTENT_NONE,
				NuggAdPrediction.Style.NUGG_AD_TG_STYLE_NONE, prediction);
	}

	@Test
	public void predictionIsSentAfterTheDisclaimer() throws Exception {
		ATParams first = new ATParams();
		askNuggAd(first, new NuggAdPrediction(context()));
		// The first request only clears isFirstNuggAdRequest in the default preferences, and its
		// hit carries no prediction, just s=123.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("isFirstNuggAdRequest", true));
		first.xt_sendTag();
		assertEquals("s=123", awaitHit());

		ATParams later = new ATParams();
		// An existing stc value is kept, and the prediction is added under nuggad beside key a.
		later.put(ATParams.KEY.STC, "{\"a\":\"1\"}");
		askNuggAd(later, new NuggAdPrediction(context()));
		later.xt_sendTag();
		JSONObject stc = new JSONObject(awaitHitParams().get("stc"));
		assertEquals("1", stc.getString("a"));
		assertEquals("NUGG_AD_TG_CONTENT_NONE", stc.getJSONObject("nuggad").getString("content"));
	}

	@Test
	public void failedPredictionStillSendsTheHit() throws Exception {
		// Clearing the first-request flag first makes askNuggAd ask for a prediction straight
		// away.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("isFirstNuggAdRequest", false).commit();
		ATParams params = new ATParams();
		params.setPage("p1");
		askNuggAd(params, new NuggAdPrediction(context()) {
			@Override
			public void retrievePrediction() {
				// A broadcast without notification or data still releases the hit, which goes out
				// with its page only.
				LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("NuggAdRequestIsOver"));
			}
		});
		params.xt_sendTag();
		assertEquals("s=123&p=p1", awaitHit());
	}

	@Test
	public void nuggAdAndTvTrackingGiveOneHit() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("isFirstNuggAdRequest", false).commit();
		ATParams params = new ATParams();
		askNuggAd(params, new NuggAdPrediction(context()));
		params.askTvTracking(tvTrackingUrl + "?channel=ch1&priority=1&lifetime=30", "30", ATTag.getINSTANCE());
		params.xt_sendTag();
		Map<String, String> hit = awaitHitParams();
		JSONObject stc = new JSONObject(hit.get("stc"));
		assertEquals("NUGG_AD_TG_STYLE_NONE", stc.getJSONObject("nuggad").getString("style"));
		assertEquals("ch1", stc.getJSONObject("tvtracking").getJSONObject("direct").getString("channel"));
		// Both answers merge into one hit, and a second of silence shows no second hit followed.
		assertNoHitWithin(1000);
	}
}
