/*
 * Robolectric tests that pin what ALDeviceUtil derives from the device: its id and the rules for
 * storing it, screen size and trust, locale codes, the settings asset, the signing helper, window
 * capture and environment probes. Most results land in static fields that the ALDeviceUtil
 * constructor refills, so tests build a new instance after changing the fingerprint, settings or
 * qualifiers and then read the statics. setUp clears the shared preferences so no stored device id
 * carries over, and tearDown restores the JVM default locale that the language tests change.
 */
package com.sydalio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Device facts and id, locale, settings, signing, capture and environment. */
@RunWith(RobolectricTestRunner.class)
public class ALDeviceUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void setUp() {
        // The constructor runs first because it sets the static preferences that the next line
        // clears.
        new ALDeviceUtil(app);
        ALDeviceUtil.preferences.edit().clear().commit();
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * Sets the secure ANDROID_ID, null included, then rebuilds the util so its constructor derives
     * deviceId again.
     */
    private String deviceIdFor(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        new ALDeviceUtil(app);
        return ALDeviceUtil.deviceId;
    }

    @Test
    public void deviceIdIsStoredAndReused() {
        // A release fingerprint moves the util off its Robolectric branch, where no id is stored.
        ShadowBuild.setFingerprint("brand/device:15/release-keys");
        String id = deviceIdFor("4f3a2b1c0d9e8f7a");

        assertEquals(id, ALDeviceUtil.preferences.getString(ALDeviceUtil.deviceIdKey, null));
        // A second run with another ANDROID_ID still returns the first id, because the stored
        // value wins over a fresh derivation.
        assertEquals(id, deviceIdFor("0123456789abcdef"));
    }

    @Test
    public void deviceIdIsNameBasedFromAndroidIdElseRandom() {
        ShadowBuild.setFingerprint("brand/device:15/release-keys");
        // The id is the name-based UUID of the ANDROID_ID's UTF-8 bytes, so clearing the store and
        // deriving again gives the same value.
        String expected = UUID.nameUUIDFromBytes("4f3a2b1c0d9e8f7a".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(expected, deviceIdFor("4f3a2b1c0d9e8f7a"));
        ALDeviceUtil.preferences.edit().clear().commit();
        assertEquals(expected, deviceIdFor("4f3a2b1c0d9e8f7a"));

        // For this fixed id and for no id at all, each derivation is a random version-4 UUID, so
        // two runs with a cleared store differ.
        for (String androidId : Arrays.asList("9774d56d682e549c", null)) {
            ALDeviceUtil.preferences.edit().clear().commit();
            String first = deviceIdFor(androidId);
            ALDeviceUtil.preferences.edit().clear().commit();
            assertEquals(4, UUID.fromString(first).version());
            assertNotEquals(first, deviceIdFor(androidId));
        }
    }

    @Test
    public void robolectricFingerprintGivesTheModelAndStoresNothing() {
        // Robolectric's own fingerprint makes the id DEVICE/MODEL from Build and skips the
        // preference store.
        new ALDeviceUtil(app);

        assertEquals(Build.DEVICE + "/" + Build.MODEL, ALDeviceUtil.deviceId);
        assertNull(ALDeviceUtil.preferences.getString(ALDeviceUtil.deviceIdKey, null));
    }

    @Test
    public void deviceFactsGiveScreenSizeAndTrust() {
        // At mdpi one dp is one pixel, so 400dp by 700dp gives 400x700.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-mdpi");
        new ALDeviceUtil(app);
        assertEquals("400x700", ALDeviceUtil.screenSize);
        // Trust reads YES on the default tags and NO once the build tags include test-keys.
        assertEquals("YES", ALDeviceUtil.deviceTrusted);
        assertEquals("unknown", ALDeviceUtil.bluetoothName);

        ShadowBuild.setTags("release-keys,test-keys");
        new ALDeviceUtil(app);
        assertEquals("NO", ALDeviceUtil.deviceTrusted);
    }

    @Test
    public void updateLanguageNormalizesCodesAndSerbianLatin() {
        // The legacy code iw comes back as he in both the code and the tag, and the region is
        // kept.
        Locale.setDefault(new Locale("iw", "IL"));
        ALDeviceUtil.updateLanguage();
        assertEquals("he", ALDeviceUtil.languageCode);
        assertEquals("he-IL", ALDeviceUtil.languageTag);

        // For Serbian in Latin script the tag keeps the script and drops the region RS.
        Locale.setDefault(new Locale.Builder().setLanguage("sr").setRegion("RS").setScript("Latn").build());
        ALDeviceUtil.updateLanguage();
        assertEquals("sr-Latn", ALDeviceUtil.languageTag);

        Locale.setDefault(Locale.GERMAN);
        ALDeviceUtil.updateLanguage();
        assertEquals("de", ALDeviceUtil.languageTag);
    }

    @Test
    public void localeTagsAreNormalizedAndParsed() {
        // normalizeLocale returns the language, the tag and a third part that is the region, the
        // script for Serbian, or null; case and the underscore separator are normalized.
        assertArrayEquals(new String[] {"he", "he-IL", "IL"}, ALDeviceUtil.normalizeLocale("iw_il"));
        assertArrayEquals(new String[] {"de", "de", null}, ALDeviceUtil.normalizeLocale("de"));
        assertArrayEquals(new String[] {"sr", "sr-Latn", "Latn"}, ALDeviceUtil.normalizeLocale("sr-latn-rs"));
        assertEquals("en-US", ALDeviceUtil.getLocaleTag("en_us"));
        assertNull(ALDeviceUtil.getLocaleTag(null));

        // parseLocale splits on a hyphen or an underscore and keeps only the first two parts, so
        // pt_BR_extra loses extra; null maps to null.
        assertEquals(new Locale("en", "US"), ALDeviceUtil.parseLocale("en-US"));
        assertEquals(new Locale("pt", "BR"), ALDeviceUtil.parseLocale("pt_BR_extra"));
        assertEquals(new Locale("de"), ALDeviceUtil.parseLocale("de"));
        assertNull(ALDeviceUtil.parseLocale(null));
    }

    @Test
    public void configuredContextCarriesTheLocale() {
        // A copy, so setting the locale leaves the application's own configuration unchanged.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        ALDeviceUtil.setConfigLocale(config, Locale.FRANCE);

        Context configured = ALDeviceUtil.createConfiguredContext(app, config);

        // The resources of the configured context report the locale that setConfigLocale put on
        // config.
        assertEquals(Locale.FRANCE, ALDeviceUtil.getLocaleFromResources(configured.getResources()));
    }

    @Test
    public void settingsAreLoadedFromTheAsset() {
        // Values come from the settings asset; the serverUrl port is the one the server stub
        // listens on in ServerRequestsTest.
        SdkConfig config = ALDeviceUtil.sdkConfig;
        assertEquals("example-app", config.appId);
        assertEquals("example-secret", config.secret);
        assertEquals("http://127.0.0.1:47861", config.serverUrl);
        assertTrue(ALDeviceUtil.isEnabled());
        assertEquals("sydalio-android", ALDeviceUtil.getSdkName());
        assertEquals(2, ALDeviceUtil.getSdkConfigs().size());
        assertTrue(ALDeviceUtil.allVersionsMatch());
        assertTrue(ALDeviceUtil.allVersionsMatchSdk());
    }

    @Test
    public void isListedTrimsNamesAndSkipsBlankOnes() {
        // Lookup is an exact match against the listed names, so the padded form and the empty
        // string do not match.
        assertTrue(ALDeviceUtil.isListed("SydalioExample"));
        assertTrue(ALDeviceUtil.isListed("Tester"));
        assertFalse(ALDeviceUtil.isListed(" Tester "));
        assertFalse(ALDeviceUtil.isListed(""));
        assertFalse(ALDeviceUtil.isListed("Other"));
    }

    private static SdkVersionEntry version(String version) {
        SdkVersionEntry entry = new SdkVersionEntry();
        entry.version = version;
        return entry;
    }

    @Test
    public void versionChecksTreatEmptyNullAndDifferingSets() {
        SdkConfig config = ALDeviceUtil.sdkConfig;
        // An empty set passes allVersionsMatch, since nothing disagrees, but fails
        // allVersionsMatchSdk.
        config.versions = new LinkedHashSet<SdkVersionEntry>();
        assertTrue(ALDeviceUtil.allVersionsMatch());
        assertFalse(ALDeviceUtil.allVersionsMatchSdk());

        config.versions = null;
        assertFalse(ALDeviceUtil.allVersionsMatch());
        assertFalse(ALDeviceUtil.allVersionsMatchSdk());

        // Two different versions fail both checks even though one equals this SDK's version.
        config.versions = new LinkedHashSet<SdkVersionEntry>(
                Arrays.asList(version(Sydalio.sdkVersion()), version("3.0.100")));
        assertFalse(ALDeviceUtil.allVersionsMatch());
        assertFalse(ALDeviceUtil.allVersionsMatchSdk());
    }

    @Test
    public void hmacSha256MatchesRfc4231TestCase2() {
        // The expected value pins both the argument order and the lowercase hex form of the
        // 32-byte digest.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                ALDeviceUtil.hmacSha256("what do ya want for nothing?", "Jefe"));
    }

    /**
     * Adds a size-by-size window of the given type and flags, filled with color; dimAmount 0.5
     * makes FLAG_DIM_BEHIND halve what lies below.
     */
    private static View addWindow(Activity activity, int type, int size, int flags, int color) {
        View view = new View(activity);
        view.setBackgroundColor(color);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type, flags,
                PixelFormat.TRANSLUCENT);
        params.dimAmount = 0.5f;
        activity.getWindowManager().addView(view, params);
        return view;
    }

    /**
     * Sets up an activity whose content is solid red and idles the main looper so the view tree is
     * laid out before capture.
     */
    private static Activity redActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void visibleWindowsLeaveTheOverlayOutAndAreOrderedByType() {
        Activity activity = redActivity();
        View panel = addWindow(activity, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 50, 0, Color.BLUE);
        activity.getWindowManager().addView(new ALOverlay(activity), new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG));
        shadowOf(Looper.getMainLooper()).idle();

        // The decor window, of base application type, comes before the panel, whose type is
        // higher, and the overlay's window is absent.
        assertEquals(Arrays.asList(activity.getWindow().getDecorView(), panel), ALDeviceUtil.getVisibleWindowViews());
    }

    @Test
    public void captureComposesTheWindowsIntoAScreenSizedPng() {
        Activity activity = redActivity();
        // The PNG has the full screen size, and the red content shows at its centre.
        byte[] png = ALDeviceUtil.captureScreenshot(ALDeviceUtil.getVisibleWindowViews());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(ALDeviceUtil.screenWidth, image.getWidth());
        assertEquals(ALDeviceUtil.screenHeight, image.getHeight());
        assertEquals(Color.RED, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));

        // With FLAG_DIM_BEHIND and dimAmount 0.5, red 255 under the panel comes out as 127.
        addWindow(activity, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 50,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND, Color.BLUE);
        shadowOf(Looper.getMainLooper()).idle();
        png = ALDeviceUtil.captureScreenshot(ALDeviceUtil.getVisibleWindowViews());
        int dimmed = BitmapFactory.decodeByteArray(png, 0, png.length)
                .getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertEquals(Color.rgb(127, 0, 0), dimmed);

        // No windows, whether null or an empty list, give no image.
        assertNull(ALDeviceUtil.captureScreenshot(null));
        assertNull(ALDeviceUtil.captureScreenshot(new ArrayList<View>()));
    }

    @Test
    public void captureDrawsASurfaceViewAtItsPlaceInTheWindow() {
        Activity activity = redActivity();
        FrameLayout nested = new FrameLayout(activity);
        // The surface sits at 10,10 inside a frame that sits at 120,160 inside the content, so it
        // lies at the content origin plus 130,170.
        SurfaceView surface = new SurfaceView(activity);
        surface.setBackgroundColor(Color.BLUE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
        params.setMargins(10, 10, 0, 0);
        nested.addView(surface, params);
        params = new FrameLayout.LayoutParams(100, 100);
        params.setMargins(120, 160, 0, 0);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(nested, params);
        shadowOf(Looper.getMainLooper()).idle();

        byte[] png = ALDeviceUtil.captureScreenshot(ALDeviceUtil.getVisibleWindowViews());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] location = new int[2];
        surface.getLocationOnScreen(location);
        // Sampling 20 in from its screen location hits the centre of the 40 by 40 surface.
        assertEquals(Color.BLUE, image.getPixel(location[0] + 20, location[1] + 20));
        // Not at its left and top within its parent, 10 and 10, taken as a place in the window.
        assertNotEquals(Color.BLUE, image.getPixel(30, 30));
    }

    /**
     * A subclass for hasSuperclassNamed, which matches the class's own simple name and its
     * ancestors' names but not unrelated ones.
     */
    public static class SydalioActivity extends Activity {
    }

    @Test
    public void environmentChecks() {
        // Under Robolectric only isRobolectric is true among these probes, until a generic
        // emulator fingerprint turns isEmulator on.
        assertTrue(ALDeviceUtil.isRobolectric());
        assertFalse(ALDeviceUtil.isEmulator());
        assertFalse(ALDeviceUtil.isAndroidTest());
        assertFalse(ALDeviceUtil.isDebuggerConnected());
        assertFalse(ALDeviceUtil.detectSydalioFlutter());
        assertFalse(ALDeviceUtil.detectSydalioReactNative());
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu:15/user/release-keys");
        assertTrue(ALDeviceUtil.isEmulator());

        // A longer dotted name resolves to its prefix com.sydalio.android, the package of the R
        // class the overlay uses; a name with no such prefix gives null.
        assertEquals("com.sydalio.android", ALDeviceUtil.findResourcePackage("com.sydalio.android.debug.extra"));
        assertNull(ALDeviceUtil.findResourcePackage("nowhere.to.be.found"));

        assertTrue(ALDeviceUtil.hasSuperclassNamed(SydalioActivity.class, "Activity"));
        assertTrue(ALDeviceUtil.hasSuperclassNamed(SydalioActivity.class, "SydalioActivity"));
        assertFalse(ALDeviceUtil.hasSuperclassNamed(SydalioActivity.class, "Service"));

        // getCurrentActivity follows the latest live activity, so once the first is destroyed the
        // second is returned.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), ALDeviceUtil.getCurrentActivity());
        first.pause().stop().destroy();
        Activity second = Robolectric.buildActivity(SydalioActivity.class).setup().get();
        assertSame(second, ALDeviceUtil.getCurrentActivity());
    }

    @Test
    public void sdkVersionIsTheOneTheDeviceUtilLogs() {
        ShadowLog.clear();
        // Building the util logs the SDK version under ALLogger.TAG, after the text SdkVersion and
        // a colon.
        new ALDeviceUtil(app);

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ALLogger.TAG)) {
            logged |= item.msg.equals("SdkVersion: " + Sydalio.sdkVersion());
        }
        assertTrue(logged);
    }
}
