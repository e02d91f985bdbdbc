/*
 * Fills the SDK settings from a bundled JSON asset: load reads the whole file as UTF-8 text,
 * parses it once and copies each key into a field. Absent string keys become null and an absent
 * enabled becomes false, while names and versions are replaced only when their arrays are present.
 * Any failure is logged and ends loading early, so keys read before it keep their new values.
 */
package com.sydalio.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's SDK settings, read from the asset sydalio_settings.json.
 */
class SdkConfig {

    static final String assetName = "sydalio_settings.json";

    String appId;
    String secret;
    String serverUrl;
    boolean enabled;
    String sdkName;
    List<String> names;
    Set<SdkVersionEntry> versions;

    /**
     * A missing or unreadable asset is logged and leaves the fields as they were.
     */
    void load(Context context) {
        // Try-with-resources closes the reader, and the asset stream under it, even when parsing
        // throws.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            JSONObject json = new JSONObject(text.toString());
            appId = json.optString("appId", null);
            secret = json.optString("secret", null);
            serverUrl = json.optString("serverUrl", null);
            enabled = json.optBoolean("enabled");
            sdkName = json.optString("sdkName", null);
            JSONArray nameArray = json.optJSONArray("names");
            // Without a names array the list keeps its earlier value, which is null on a fresh
            // instance.
            if (nameArray != null) {
                names = new ArrayList<String>();
                for (int i = 0; i < nameArray.length(); i++) {
                    names.add(nameArray.getString(i));
                }
            }
            JSONArray versionArray = json.optJSONArray("versions");
            if (versionArray != null) {
                // LinkedHashSet keeps the asset's order, and since entries compare by identity a
                // version listed twice yields two entries.
                versions = new LinkedHashSet<SdkVersionEntry>();
                for (int i = 0; i < versionArray.length(); i++) {
                    SdkVersionEntry entry = new SdkVersionEntry();
                    entry.version = versionArray.getString(i);
                    versions.add(entry);
                }
            }
        } catch (Exception e) {
            ALLogger.error("Error - Could not load %s: %s", assetName, e.getLocalizedMessage(), e);
        }
    }
}
