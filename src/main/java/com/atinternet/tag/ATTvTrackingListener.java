/*
 * Receives a TV tracking result as JSON, or an error signal.
 */
package com.atinternet.tag;

import org.json.JSONObject;

public interface ATTvTrackingListener {
	public void onResponse(JSONObject data);

	public void onError();
}
