package com.sydalio.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Posts an issue summary and description, then uploads a screenshot under the tag the server
 * returns.
 */
final class ALInternal$4 implements java.lang.Runnable {

	final /*synthetic*/ String val$summary;
	final /*synthetic*/ String val$description;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;
	final /*synthetic*/ com.sydalio.android.ALInternal val$internal;

	ALInternal$4(com.sydalio.android.ALInternal outer, String summary, String description,
			com.sydalio.android.ALInternal internal) {

		this.this$0 = outer;
		this.val$summary = summary;
		this.val$description = description;
		this.val$internal = internal;
	}

	@Override
	public final void run() {

		java.util.HashMap data = new java.util.HashMap();
		java.util.HashMap paramMap = new java.util.HashMap();
		data.put("did", com.sydalio.android.ALDeviceUtil.deviceId);
		data.put("sdkVersion", com.sydalio.android.Sydalio.sdkVersion());
		data.put("summary", this.val$summary);
		data.put("description", this.val$description);
		// Falls back to the device languageCode when no SydalioLanguage preference is saved.
		data.put("languageName",
				com.sydalio.android.ALDeviceUtil.preferences
				.getString("SydalioLanguage",
						com.sydalio.android.ALDeviceUtil.languageCode));
		String apiMethod = "v3/mobile-apps/sdk/" + this.val$internal.config.appId
				+ "/createJiraIssue";
		String endpoint = this.val$internal.serverUrl + "/" + apiMethod;
		com.sydalio.android.ALLogger.debug("Requesting Issue url:" + endpoint);
		org.json.JSONObject postData = new org.json.JSONObject();
		// Conversion rules: lists keep only String items; maps keep only String keys with map
		// values, and inside those only Integer values; anything else is put as is.
		java.util.Iterator keys = data.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// A JSONException on one key is logged and that key left out; the other keys are still
			// sent.
			try {
				Object value = data.get(key);
				if (value instanceof java.util.List) {
					org.json.JSONArray array = new org.json.JSONArray();
					for (Object item : (java.util.List) value) {
						if (item instanceof String) {
							array.put(item);
						}
					}
					postData.put(key, array);
				} else if (value instanceof java.util.HashMap) {
					org.json.JSONObject container = new org.json.JSONObject();
					for (Object objKey : ((java.util.HashMap) value).keySet()) {
						if ((objKey instanceof String)
								&& (((java.util.HashMap) value).get(objKey) instanceof java.util.HashMap)) {
							org.json.JSONObject obj = new org.json.JSONObject();
							java.util.HashMap map = (java.util.HashMap) ((java.util.HashMap) value).get(objKey);
							for (Object mapKey : map.keySet()) {
								if ((mapKey instanceof String) && (map.get(mapKey) instanceof Integer)) {
									obj.put((String) mapKey, (java.lang.Integer) map.get(mapKey));
								}
							}
							container.put((String) objKey, obj);
						}
					}
					postData.put(key, container);
				} else {
					postData.put(key, value);
				}
			} catch (org.json.JSONException json) {
				com.sydalio.android.ALLogger.error("Error 165 - Error creating JSONObject", json.getLocalizedMessage(), json);
			}
		}

		String paramString = postData.toString();
		com.sydalio.android.ALLogger.trace("Report Issue paramString: " + paramString);
		String timestamp = Long.toString(System.currentTimeMillis());
		// Signature covers timestamp + body + timestamp keyed with the config secret; the
		// timestamp header must carry the identical string.
		String hMac = com.sydalio.android.ALDeviceUtil.hmacSha256(timestamp + paramString + timestamp,
				this.val$internal.config.secret);
		int responseCode = -1;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(endpoint);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("timestamp", timestamp);
			urlConnection.setRequestProperty("hmac", hMac);
			urlConnection.setDoOutput(true);
			// Length counts encoded bytes, not chars, and uses the same getBytes() as the write so
			// both agree; "é" is 2 bytes in UTF-8.
			urlConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
			OutputStream os = urlConnection.getOutputStream();
			os.write(paramString.getBytes());
			os.flush();
			os.close();
			responseCode = urlConnection.getResponseCode();
			com.sydalio.android.ALLogger.debug("Report Issue Server code :", Integer.toString(responseCode));
			// Only 200 continues to the screenshot upload; any other code shows an alert on the
			// current activity, from the UI thread.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuilder result = new StringBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String responseLine = null;
				while ((responseLine = in.readLine()) != null) {
					result.append(responseLine);
				}
				in.close();
				String response = result.toString();
				com.sydalio.android.ALLogger.debug("Report Issue Server response : %s", response);
				org.json.JSONObject jsonResponse = null;
				try {
					jsonResponse = new org.json.JSONObject(response);
				} catch (Exception e) {
					com.sydalio.android.ALLogger.error("Error 166 - Exception while parsing response. (%s, StatusCode = %d)",
							e.getLocalizedMessage(), responseCode, e);
				}
				// getString throws JSONException for a missing field, which the generic catch logs
				// as Error 171.
				String tag = jsonResponse.getString("tag");

				String jiraIssue = jsonResponse.getString("jiraIssue");
				com.sydalio.android.ALLogger.debug("Created issue", jiraIssue);
				// Flutter detection is passed as false here, unlike the overlay's upload.
				this.this$0.uploadScreenshot(tag, null, false, new com.sydalio.android.ALInternal$4$1(this, jiraIssue));

			} else {
				com.sydalio.android.ALInternal.runOnUi(this.this$0, new com.sydalio.android.ALInternal$4$2());
			}
		} catch (MalformedURLException e) {
			com.sydalio.android.ALLogger.error("Error 169 - MalformedURLException %s - StatusCode %d", e, responseCode, e);
		} catch (IOException e) {
			com.sydalio.android.ALLogger.error("Error 170 - IOException %s - StatusCode %d", e, responseCode, e);
			e.printStackTrace();
		} catch (Exception e) {
			com.sydalio.android.ALLogger.error("Error 171 - Exception %s - StatusCode %d", e, responseCode, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}
}
