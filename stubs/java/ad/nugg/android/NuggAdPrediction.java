/*
 * Stand-in for the nugg.ad SDK's prediction request, an ad-targeting service that is not rebuilt
 * here. It answers every request at once, through the local broadcast "NuggAdRequestIsOver"
 * that ATParams waits for, with a prediction made of the requested content and style.
 */
package ad.nugg.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.atinternet.tag.ATTag;

import org.json.JSONException;
import org.json.JSONObject;

public class NuggAdPrediction {

	public enum Content {
		NUGG_AD_TG_CONTENT_NONE
	}

	public enum Style {
		NUGG_AD_TG_STYLE_NONE
	}

	private Context context;

	public NuggAdPrediction(Context context) {
		this.context = context;
	}

	public void retrievePrediction() {
		retrievePrediction(Content.NUGG_AD_TG_CONTENT_NONE, Style.NUGG_AD_TG_STYLE_NONE);
	}

	public void retrievePrediction(Content content, Style style) {
		Intent intent = new Intent("NuggAdRequestIsOver");
		intent.putExtra("notification", ATTag.NotificationType.NUGGADREQUEST_SUCCESS.ordinal());
		try {
			JSONObject data = new JSONObject();
			data.put("content", String.valueOf(content));
			data.put("style", String.valueOf(style));
			intent.putExtra("data", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
