/*
 * Holds one version string; set membership uses object identity.
 */
package com.sydalio.android;

/**
 * One SDK version listed in the settings asset.
 */
class SdkVersionEntry {

    String version;
}
