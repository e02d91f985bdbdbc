/*
 * Gathers device, app, screen and locale facts into static fields when an instance is built, and
 * offers static helpers for locale tags, hashing, runtime-environment probes and reflective access
 * to windows for screenshots. The constructor runs a fixed sequence: it opens the preferences
 * file, reads or creates a persisted device id under the class lock, sets root status, Bluetooth
 * name and the physical screen size, runs the one-shot framework probes, loads sdkConfig and calls
 * updateLanguage last. The statics are therefore zero or null until one instance has been built,
 * and each later construction overwrites them. Screenshots flow from getVisibleWindowViews, which
 * collects visible root views sorted by window type, into captureScreenshot. That method composes
 * them onto a bitmap of the stored screenWidth by screenHeight and returns PNG bytes.
 */
package com.sydalio.android;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class ALDeviceUtil {

    /**
     * Preference key under which the device id is saved, so later constructions reuse the same id
     * instead of making a new one.
     */
    protected static final String deviceIdKey = "device_id";
    /**
     * Appended to the package name to form the private preferences file name, so each app that
     * embeds this code gets its own file.
     */
    private static final String preferencesSuffix = ".SydalioPreferences";

    /**
     * Shared device facts filled by the constructor; they are static, so every new instance
     * overwrites them, and they stay null or zero until the first instance exists.
     */
    static String deviceModel;
    static String platform;
    static String osVersion;
    static String bundleIdentifier;
    static String bundleVersion;
    static String deviceId;
    /**
     * Holds the string "YES" or "NO", chosen in the constructor from isRooted.
     */
    static String deviceTrusted;
    /**
     * Composed from screenWidth and screenHeight, e.g. 1080 and 2400 give "1080x2400".
     */
    static String screenSize;
    static int screenWidth;
    static int screenHeight;
    /**
     * These three are set by updateLanguage, which the constructor calls last and which may be
     * called again later to refresh them.
     */
    static String currentLocale;
    static String languageCode;
    static String languageTag;
    static String bluetoothName;

    /**
     * Shared configuration filled by load(context) in the constructor; the static query methods
     * below read its names, enabled flag, versions and sdkName.
     */
    static final SdkConfig sdkConfig = new SdkConfig();

    /**
     * True when toCheck exactly equals one configured name after trimming; blank names are skipped
     * and a null list gives false. toCheck must not be null, because contentEquals is called on
     * it.
     */
    public static boolean isListed(String toCheck){
         if (sdkConfig.names != null) {
             for (String name : sdkConfig.names) {
                 // Trimming only changes the loop copy, so a name " abc " in the config matches
                 // "abc" without changing the stored list.
                 name = name.trim();
                 if (name.length() > 0) {
                     if (toCheck.contentEquals(name)) {
                         return true;
                     }
                 }
             }
         }
         return false;
     }

     public static boolean isEnabled(){
        return sdkConfig.enabled;
     }

     /**
      * Returns the same set object that sdkConfig holds, not a copy.
      */
     public static Set<SdkVersionEntry> getSdkConfigs(){
        return sdkConfig.versions;
     }

     /**
      * True when every entry's version equals the first non-empty version met; a null set gives
      * false, while an empty set gives true. Example: versions "2.1", "2.1" give true, and "2.1",
      * "2.0" return false at the second entry.
      */
     public static boolean allVersionsMatch() {
        if (sdkConfig.versions != null) {
            String currVersion = "";
            for (SdkVersionEntry entry : sdkConfig.versions) {
                // currVersion stays empty until an entry with a non-empty version appears, so
                // empty versions before that entry are accepted.
                if (currVersion.equals("")) {
                    currVersion = entry.version;
                }
                if (!entry.version.equals(currVersion)) {
                    return false;
                }
            }
            return true;
        }
         return false;
     }

     /**
      * True only when the set is non-empty and every entry's version equals sdkVersion(). The loop
      * does not stop at the first mismatch, but the result is the same.
      */
     public static boolean allVersionsMatchSdk() {
        if (sdkConfig.versions != null && sdkConfig.versions.size() > 0) {
            boolean allMatch = true;
            for (SdkVersionEntry entry : sdkConfig.versions) {
                if (!entry.version.equals(Sydalio.sdkVersion())) {
                    allMatch = false;
                }
            }
            return allMatch;
        }
         return false;
     }

     public static String getSdkName(){
        return sdkConfig.sdkName;
     }

    /**
     * Static, so the context of the most recently built instance decides which file it points to.
     */
    static SharedPreferences preferences;

    /**
     * Kept for detectFlutter, the only instance method that reads the assets after construction.
     */
    private final Context context;

    /**
     * True for null and for a zero-length sequence.
     */
    private static boolean isNullOrEmpty(CharSequence cs) {
        return !(cs != null && cs.length() > 0);
    }

    /**
     * The order of steps matters: preferences must be open before the device id lookup, both
     * screen passes must finish before screenSize is composed, and updateLanguage runs after
     * sdkConfig is loaded.
     */
    public ALDeviceUtil(Context context) {

        this.context = context;

        // Device and model joined by a slash, e.g. device "abc" and model "X1" give "abc/X1".
        deviceModel = Build.DEVICE + "/" + Build.MODEL;
        // Release and incremental build joined with spaces, e.g. release "12" and incremental
        // "345" give "Android 12 345".
        osVersion = "Android " + Build.VERSION.RELEASE + " " + Build.VERSION.INCREMENTAL;
        platform = "android";
        deviceTrusted = "YES";
        bundleIdentifier = context.getPackageName();
        // Empty default that remains if the package info lookup below fails.
        bundleVersion = "";
        ALLogger.debug("DeviceModel : %s, OperatingSystem : %s, Platform : %s, bundleIdentifier : %s", deviceModel, osVersion, platform, bundleIdentifier);

        preferences = context.getSharedPreferences(context.getPackageName() + preferencesSuffix, Context.MODE_PRIVATE);
        try {
            bundleVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ALLogger.error("Error 158 - Could not read packageInfo. %s", e.getLocalizedMessage(), e);
        }
        ALLogger.debug("BundleVersion: %s", bundleVersion);
        ALLogger.debug("SdkVersion: %s", Sydalio.sdkVersion());
        synchronized (ALDeviceUtil.class) { // avoid race conditions during device id creation
            // Under a build fingerprint of exactly "robolectric" the id is the model string and
            // nothing is written to preferences.
            if ("robolectric".equals(Build.FINGERPRINT)) {
                deviceId = deviceModel;
            } else {
                // A stored id takes priority, so the id stays the same across launches once it has
                // been saved.
                deviceId = ALDeviceUtil.preferences.getString(ALDeviceUtil.deviceIdKey, null);
                if (deviceId == null) {
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        // A null ANDROID_ID, or this one fixed value, leads to a random UUID
                        // instead of one derived from the ANDROID_ID.
                        if ("9774d56d682e549c".equals(androidId) || (androidId == null)) {
                            deviceId = UUID.randomUUID().toString();
                        } else {
                            // nameUUIDFromBytes builds a type 3, MD5-based UUID, so the same
                            // ANDROID_ID always maps to the same id.
                            deviceId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                        }
                    } catch (Exception e) {
                        // If the UUID path throws, seven random bytes decoded as UTF-8 become the
                        // id.
                        byte[] v = new byte[7];
                        new Random().nextBytes(v);
                        deviceId = new String(v, Charset.forName("UTF-8"));
                    }
                    // commit writes synchronously while the class lock is still held, so a second
                    // constructor waiting on the lock reads this id rather than creating another.
                    ALDeviceUtil.preferences.edit().putString(ALDeviceUtil.deviceIdKey, deviceId).commit();
                }
            }
        }
        ALLogger.verbose("did: %s", deviceId);

        // isRooted is true when the build tags contain test-keys or a superuser APK exists at its
        // fixed system path.
        if (ALDeviceUtil.isRooted()) {
            deviceTrusted = "NO";
        } else {
            deviceTrusted = "YES";
        }

        String bluetooth = "unknown";
        // The adapter name is read only when the BLUETOOTH permission is granted; without it, or
        // with no adapter or no name, the value stays "unknown". getBluetoothName repeats the same
        // rules.
        if (context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                bluetooth = "unknown";
            } else {
                if (mBluetoothAdapter.getName() != null) {
                    bluetooth = mBluetoothAdapter.getName();
                } else {
                    bluetooth = "unknown";
                }
            }
        }
        ALDeviceUtil.bluetoothName = bluetooth;

        // First pass: getMetrics gives the area available to the app, which can exclude system
        // decorations. The second pass below replaces it with the full physical size where
        // possible.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        ALDeviceUtil.screenWidth = metrics.widthPixels;
        ALDeviceUtil.screenHeight = metrics.heightPixels;

        // A fresh metrics object, so values from the first pass cannot leak into the second.
        metrics = new DisplayMetrics();
        try {
            // API 17 and later use getRealMetrics; older versions call getRawWidth and
            // getRawHeight through reflection. Both raw values are assigned only after both calls
            // succeed, and on any exception the first-pass size stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics);
                ALDeviceUtil.screenWidth = metrics.widthPixels;
                ALDeviceUtil.screenHeight = metrics.heightPixels;
            } else {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                int rawWidth = (Integer) mGetRawW.invoke(display);
                int rawHeight = (Integer) mGetRawH.invoke(display);
                ALDeviceUtil.screenWidth = rawWidth;
                ALDeviceUtil.screenHeight = rawHeight;
            }
        } catch (Exception e) {
            ALLogger.debug("error getting displaymetrics %s", e);
        }

        ALDeviceUtil.screenSize = screenWidth + "x" + screenHeight;

        // Each probe caches its answer in a static Boolean, so after the first construction these
        // calls only return the cached value. The result of isRobolectric is discarded here; the
        // call only fills its cache.
        detectFlutter();
        detectReactNative();
        detectSydalioFlutter();
        detectSydalioReactNative();
        isRobolectric();
        // Loaded after the probes and before updateLanguage, so the config is in place once the
        // constructor returns.
        ALDeviceUtil.sdkConfig.load(context);
        ALDeviceUtil.updateLanguage();
    }

    /**
     * Derives the language fields from the default Locale. Example: a default of iw_IL gives
     * currentLocale "iw_IL", languageCode "he" and languageTag "he-IL"; de with no country gives
     * "de" for both the code and the tag.
     */
    static void updateLanguage() {
        // get current language and country
        Locale l = Locale.getDefault();
        currentLocale = String.valueOf(l);
        languageCode = "" + normalizeLanguageCode(l.getLanguage());

        String country = l.getCountry();

        // Country codes are normally two letters, so this branch only recases longer values, e.g.
        // "ABC" becomes "Abc".
        if (country.length() > 2) {
            // first letter will be upper case, rest lower case
            country = country.substring(0, 1).toUpperCase() + country.substring(1).toLowerCase();
        }

        // An empty country leaves only the language, so a locale of just "en" gives the tag "en".
        languageTag = languageCode + (country.isEmpty() ? "" : "-" + country);

        // Serbian in Latin script gets the script appended instead of the country
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String script = l.getScript();
            // For example, a locale with language sr, country RS and script Latn ends as
            // "sr-Latn"; with an empty or Cyrl script it stays "sr-RS".
            if (languageCode.equals("sr")) {
                if (script.equals("Latn")) {
                    languageTag = languageCode + "-" + script; // {sr, sr, CS} ==> {sr, sr-Latn, CS}
                }
            }
        }

        ALLogger.debug("updateCurrentLanguage called with locale: %s ; short: %s ; long:%s", currentLocale, languageCode, languageTag);
        ALLogger.debug("updateCurrentLanguage locale toString %s", l.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ALLogger.debug("updateCurrentLanguage locale toLanguageTag %s", l.toLanguageTag());
        }
    }

    /**
     * Normalizes the base language code to a modern ISO-639-1 code.
     */
    private static String normalizeLanguageCode(String languageCode) {
        // A null input passes through as null. Other codes are returned unchanged, case included,
        // so callers should lower-case first, as normalizeLocale does.
        if (languageCode == null) {
            return null;
        }

        // Maps the old codes for Hebrew, Yiddish, and Indonesian to the current ones.
        switch (languageCode) {
            case "iw":
                return "he";
            case "ji":
                return "yi";
            case "in":
                return "id";
            default:
                return languageCode;
        }
    }

    /**
     * Builds a locale from a tag like "en-US" or "en_US"; only language and country are used.
     */
    static Locale parseLocale(String languageTag) {
        if (languageTag == null) {
            return null;
        }

        // Splits on a hyphen or an underscore, so "en-US" and "en_US" both give en and US, and
        // "de" gives a locale with no country. Parts after the second are ignored.
        String[] parts = languageTag.split("-|_");

        return parts.length > 1
            ? new Locale(parts[0], parts[1])
            : new Locale(parts[0]);
    }

    /**
     * Takes the first locale of the context's resource configuration.
     */
    private static Locale getLocale(Context context) {
        final Resources resources = context.getResources();
        return getLocaleFromResources(resources);
    }

    static Locale getLocaleFromResources(Resources resources) {
        // API 24 and later keep a locale list, from which the first entry is taken; earlier
        // versions only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return resources.getConfiguration().getLocales().get(0);
        } else {
            return resources.getConfiguration().locale;
        }
    }

    /**
     * API 17 and later use setLocale, which also updates the layout direction; older versions can
     * only assign the public field.
     */
    static void setConfigLocale(Configuration config, Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
    }

    /**
     * Passes null resources, so the base context's own resources are used on older versions.
     */
    static Context createConfiguredContext(Context baseContext, Configuration config) {
        return createConfiguredContext(baseContext, null, config);
    }

    /**
     * On API 17 and later this returns a new context built from config and leaves baseContext
     * untouched; the resources argument is used only on older versions. There the resources are
     * changed in place and baseContext itself is returned.
     */
    static Context createConfiguredContext(Context baseContext, Resources resources, Configuration config) {
        if (resources == null) {
            resources = baseContext.getResources();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return baseContext.createConfigurationContext(config);
        } else {
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            return baseContext;
        }
    }

    /**
     * Returns the language-country form from normalizeLocale, e.g. "en_us" gives "en-US".
     */
    static String getLocaleTag(String currentLanguage) {
        if (currentLanguage == null) {
            return null;
        }
        String[] locale = normalizeLocale(currentLanguage);
        // return long
        return locale[1];
    }

    /**
     * Returns {language, tag, country}. Country is null when the input has no second part.
     * Example: "IW-il" gives {"he", "he-IL", "IL"}.
     */
    static String[] normalizeLocale(String currentLanguage) {
        if (currentLanguage == null) {
            return null;
        }
        String[] parts = currentLanguage.split("-|_");

        String lang = normalizeLanguageCode(parts[0].toLowerCase());

        String country = null;
        String tag = lang;

        if (parts.length > 1) {
            country = parts[1].toUpperCase();
            // Parts longer than two letters get a leading capital only, e.g. "zh_hant" becomes
            // country "Hant" and tag "zh-Hant".
            if (country.length() > 2) {
                country = country.substring(0, 1).toUpperCase() + country.substring(1).toLowerCase();
            }
            tag += "-" + country;
        }

        return new String[]{lang, tag, country};
    }

    /**
     * A null value means the check has not run yet; afterwards it holds the cached answer.
     */
    private static Boolean flutterInUse = null;

    private boolean detectFlutter() {
        if (flutterInUse != null) {
            // only check once
            return flutterInUse;
        }
        try {
            // Lists the top level of the APK assets and looks for a "flutter_assets" entry.
            String[] list = context.getAssets().list("");
            flutterInUse = Arrays.asList(list).contains("flutter_assets");
        } catch (IOException e) {
            // A failed listing counts as "not in use" and is cached, so the check is not retried.
            flutterInUse = false;
            e.printStackTrace();
        }
        if (flutterInUse) {
            ALLogger.info("Flutter in use.");
        }
        return flutterInUse;
    }

    private static Boolean reactNativeInUse = null;

    /**
     * Loading the SoLoader class by name detects React Native without a compile-time dependency; a
     * ClassNotFoundException means absent, and the answer is cached either way.
     */
    private static boolean detectReactNative() {
        if (reactNativeInUse != null) {
            // only check once
            return reactNativeInUse;
        }
        try {
            Class.forName("com.facebook.soloader.SoLoader");

            reactNativeInUse = true;
        } catch (ClassNotFoundException e) {
            reactNativeInUse = false;
        }
        
        if (reactNativeInUse) {
            ALLogger.info("React-Native in use.");
        }
        return reactNativeInUse;
    }

    private static Boolean robolectricInUse = null;

    /**
     * Uses the same fingerprint comparison as the constructor's device id branch and caches the
     * answer on the first call.
     */
    public static boolean isRobolectric() {
        if (robolectricInUse != null) {
            // only check once
            return robolectricInUse;
        }
        robolectricInUse = "robolectric".equals(Build.FINGERPRINT);
        if (robolectricInUse) {
            ALLogger.info("Robolectric in use.");
        }
        return robolectricInUse;
    }

    private static Boolean sydalioFlutterInUse = null;

    /**
     * Detected by whether the Flutter plugin class named here can be loaded; the answer is cached.
     */
    public static boolean detectSydalioFlutter() {
        if (sydalioFlutterInUse != null) {
            // only check once
            return sydalioFlutterInUse;
        }
        try {
            Class.forName("com.sydalio.applangaflutter.SydalioFlutterPlugin");

            sydalioFlutterInUse = true;
        } catch (ClassNotFoundException e) {
            sydalioFlutterInUse = false;
        }

        if (sydalioFlutterInUse) {
            ALLogger.info("Sydalio Flutter SDK in use.");
        }
        return sydalioFlutterInUse;
    }

    private static Boolean sydalioReactNativeInUse = null;

    /**
     * Detected by whether the React Native module class named here can be loaded; the answer is
     * cached.
     */
    public static boolean detectSydalioReactNative() {
        if (sydalioReactNativeInUse != null) {
            // only check once
            return sydalioReactNativeInUse;
        }
        try {
            Class.forName("com.sydalio.android.react.SydalioModule");

            sydalioReactNativeInUse = true;
        } catch (ClassNotFoundException e) {
            sydalioReactNativeInUse = false;
        }

        if (sydalioReactNativeInUse) {
            ALLogger.info("Sydalio React-Native SDK in use.");
        }
        return sydalioReactNativeInUse;
    }

    /**
     * Calculates the MD5 hash of the given string and returns the hex String
     *
     * @param s the string to hash
     * @return hex String md5
     */
    private static String md5Hex(final String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes without an argument uses the platform default charset, so the hash depends
            // on that charset for non-ASCII input.
            digest.update(s.getBytes());
            final byte[] a = digest.digest();
            final int len = a.length;
            // Two hex characters per byte, so the 16-byte MD5 digest gives 32 characters.
            final StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // High nibble first, then low nibble. Masking before shifting avoids sign
                // extension, e.g. byte 0xAB (-85) gives "a" then "b".
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lower-case hex HMAC-SHA256 of the UTF-8 message under the UTF-8 key, 64 characters long. The
     * failures caught below give "" instead of null.
     */
    public static String hmacSha256(String message, String key) {
        String hmac = ALDeviceUtil.hmacWithAlgorithm(message, key, "HmacSHA256");
        return hmac == null ? "" : hmac;
    }

    /**
     * Only the three checked exceptions are caught; a null message or key throws from getBytes out
     * of this method.
     */
    private static String hmacWithAlgorithm(String message, String key, String algo) {
        String hash;

        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(message.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < rawHmac.length; i++) {
                // The masked byte gives one or two hex digits, and the zero padding makes each
                // byte exactly two, e.g. 0x0A becomes "0a".
                String hex = Integer.toHexString(0xFF & rawHmac[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            hash = hexString.toString();
        } catch (UnsupportedEncodingException e) {
            hash = null;
        } catch (InvalidKeyException e) {
            hash = null;
        } catch (NoSuchAlgorithmException e) {
            hash = null;
        }
        return hash;
    }

    // try to identify the package name for the android resources
    public static String findResourcePackage(String packageName) {
        // A null name returns null at once, without any class lookup.
        if (packageName == null) {
            return null;
        }
        // try packagename without known suffix
        boolean retry = true;
        // Strips one trailing segment after each miss: com.example.app.debug tries
        // com.example.app.debug.R, then com.example.app.R, com.example.R and com.R, then warns
        // once no dot is left. An empty name is tried once and returns null without the warning.
        while (retry) {
            retry = false;
            try {
                Class.forName(packageName + ".R");
                // no exception, found a package -> return
                return packageName;
            } catch (ClassNotFoundException e1) {
                // cut last part of packageName and try again
                if (packageName.length() > 0) {
                    int pos = packageName.lastIndexOf(".");
                    if (pos != -1) {
                        packageName = packageName.substring(0, pos);
                        retry = true;
                    } else {
                        // no more suffix to remove
                        retry = false;
                        ALLogger.warn("Could not determine package name for android resource class! Please check proguard settings regarding to the Sydalio documentation.");
                    }
                }
            }
        }
        // package name not found, return null
        return null;
    }

    /**
     * Reads the private mActivities map of ActivityThread through reflection and returns the
     * activity of the last unpaused record in the map's iteration order. Any reflective failure is
     * logged at debug level and gives null.
     */
    public static Activity getCurrentActivity() {
        Activity currentActivity = null;

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();

                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);

                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    currentActivity = activity;
                }
            }
        } catch (Exception ex) {
            ALLogger.debug("Error in getCurrentActivity %s", ex);
        }

        return currentActivity;
    }

    /**
     * Same lookup as getCurrentActivity, but reflective exceptions propagate to the caller instead
     * of being swallowed.
     */
    private static Activity findResumedActivity() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
        Map activities = (Map) activitiesField.get(activityThread);
        Activity activity = null;
        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field activityField = activityRecordClass.getDeclaredField("activity");
            activityField.setAccessible(true);
            Activity recordActivity = (Activity) activityField.get(activityRecord);
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(activityRecord)) {
                activity = recordActivity;
            }
        }
        return activity;
    }


    /**
     * Follows getBaseContext until the context is no longer a ContextWrapper. An Activity is
     * itself a ContextWrapper, so it is unwrapped past as well, and the innermost base context is
     * returned.
     */
    private static Context unwrapContext(Context context) {
        if (context == null) {
            ALLogger.debug("getActivityFromView view is null!");
            return null;
        }

        while (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
    
    /**
     * Returns the first Activity found while walking the view's context wrapper chain, or null if
     * the chain ends without one, e.g. for a view created with the application context.
     */
    private static Activity getActivityFromView(View view) {
        if (view == null) {
            ALLogger.debug("getActivityFromView view is null!");
            return null;
        }
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }

        while (context instanceof ContextWrapper) {

            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    /**
     * Two checks only: test-keys in the build tags, or the superuser APK file at one fixed path.
     */
    private static boolean isRooted() {
        if (hasTestKeys() || hasSuperuserApk()) {
            return true;
        }
        return false;
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Any exception while checking the path, such as a SecurityException, is treated as the file
     * being absent.
     */
    private static boolean hasSuperuserApk() {
        File file;
        try {
            file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives the same result as the inline block in the constructor: the adapter name when the
     * permission is granted and an adapter with a name exists, otherwise "unknown".
     */
    private static String getBluetoothName(Context context) {
        String bluetooth = "unknown";
        if (context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                bluetooth = "unknown";
            } else {
                if (mBluetoothAdapter.getName() != null) {
                    bluetooth = mBluetoothAdapter.getName();
                } else {
                    bluetooth = "unknown";
                }
            }
        }
        return bluetooth;
    }




    /**
     * The result is true if any one build property matches; e.g. a fingerprint starting with
     * "generic" returns true at once. The early returns only skip the later checks, so the result
     * is the OR of all checks.
     */
    public static boolean isEmulator() {
        ALLogger.verbose(Build.FINGERPRINT);
        boolean result = false;

        result = result || Build.FINGERPRINT.startsWith("generic");
        result = result || Build.FINGERPRINT.startsWith("unknown");
        result = result || Build.MODEL.contains("google_sdk");
        result = result || Build.MODEL.contains("Emulator");
        result = result || Build.MODEL.contains("Android SDK built for x86");
        result = result || Build.MANUFACTURER.contains("Genymotion");
        result = result || Build.FINGERPRINT.contains("sdk_google_atv");
        if (result) return true;
        // Brand and device must both start with "generic" for this check to count.
        result |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        if (result) return true;
        result |= "google_sdk".equals(Build.PRODUCT);
        return result;
    }
    
    
    /**
     * Null until the first call to isAndroidTest, then holds the cached answer.
     */
    private static AtomicBoolean androidTestActive;
    
    /**
     * True if any of three AndroidX test classes can be loaded: Espresso, AndroidJUnitRunner or
     * UiObject. Being static synchronized, it locks on the class, so the probes run once and this
     * method waits while a constructor holds the device-id lock.
     */
    public static synchronized boolean isAndroidTest() {
        
        if (androidTestActive == null) {
            boolean isTest = false;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                isTest = true;
            } catch (ClassNotFoundException e) {
                // not androidx test espresso
            }
    
            try {
                Class.forName("androidx.test.runner.AndroidJUnitRunner");
                isTest = true;
            } catch (ClassNotFoundException e) {
                // not androidx test runner
            }
    
            try {
                Class.forName("androidx.test.uiautomator.UiObject");
                isTest = true;
            } catch (ClassNotFoundException e) {
                // not androidx test uiautomator
            }
            
            androidTestActive = new AtomicBoolean(isTest);
        } 
        return androidTestActive.get();
    }

    public static boolean isDebuggerConnected() {
        return android.os.Debug.isDebuggerConnected();
    }

    /**
     * Registers a receiver for ACTION_MEDIA_SCANNER_SCAN_FILE that logs the intent's data string
     * and shows a toast through the current activity's application context. The receiver is not
     * stored anywhere after registration.
     */
    private static void registerMediaScanReceiver(Context context) {
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String path = i.getDataString();
                ALLogger.info("BroadcastReceiver ACTION_MEDIA_SCANNER_SCAN_FILE! %s", path);
                Toast.makeText(ALDeviceUtil.getCurrentActivity().getApplicationContext(), "BroadcastReceiver ACTION_MEDIA_SCANNER_SCAN_FILE! " + path, Toast.LENGTH_SHORT).show();
            }
        };
        context.registerReceiver(br, new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
    }

    /**
     * Watches the external images URI and its descendants, since the second argument is true.
     * Callbacks run on the target handler's thread, and a toast appears only when an unpaused
     * activity is found.
     */
    private static void registerMediaObserver(Context context, Handler target) {
        ContentObserver co = new ContentObserver(target) {
            private void notifyChange(boolean selfChange, Uri uri) {
                ALLogger.info("Media change occured! self %s, uri: %s", selfChange, uri);
                Activity act = ALDeviceUtil.getCurrentActivity();
                if (act != null) {
                    Toast.makeText(act, "Media change occured! self " + selfChange + ", uri: " + uri, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The base onChange forwards to the one-argument version, which is then followed
                // by the logging and toast.
                super.onChange(selfChange, uri);
                notifyChange(selfChange, uri);
            }
        };
        context.getContentResolver().registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, co);
    }


    /**
     * A FileObserver stops delivering events once it is garbage-collected, so the started
     * observers are kept in this list. It is created lazily, on the first observer.
     */
    private static List<FileObserver> fileObservers = null;

    /**
     * Builds a list of up to three screenshot folders, each added only if it exists as a directory
     * at call time. Each folder gets an observer that shows a toast on the main thread when a file
     * is created in it.
     */
    private static void startFileObservers(){
        ALLogger.debug("Fileobs dir %s, exists %s", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).exists());

        ALLogger.debug("Fileobs dir %s, exists %s ", Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory().exists());
        ALLogger.debug("Fileobs dir %s", Environment.getDataDirectory());
        ALLogger.debug("Fileobs dir %s", Environment.getRootDirectory());

        List<String> paths = new ArrayList<>();
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Screenshots"); //$NON-NLS-1$
        ALLogger.debug("check path : %s", file.getAbsolutePath());
        if (file.exists() && file.isDirectory()) {
            paths.add(file.getAbsolutePath());
            ALLogger.debug("Adding FileObserver: %s", "screenshots");
        }

        file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ScreenCapture"); //$NON-NLS-1$
        if (file.exists() && file.isDirectory()) {
            paths.add(file.getAbsolutePath());
            ALLogger.debug("Adding FileObserver: %s", "ScreenCapture");
        }

        file = new File("sdcard/Pictures", "ScreenCapture"); //$NON-NLS-1$
        ALLogger.debug("bla %s", file.getAbsolutePath());
        if (file.exists() && file.isDirectory()) {
            paths.add(file.getAbsolutePath());
            ALLogger.debug("Adding FileObserver: %s", "ScreenCapture");
        }

        for (String path : paths) {
            FileObserver fileObs = new FileObserver(path) {
                @Override
                public void onEvent(int event, String path) {
                    ALLogger.debug("FileObs triggered %s, %s", event, path);
                    // With the default mask, every event type arrives here; only CREATE raises a
                    // toast, and all other events are only logged.
                    if (event == FileObserver.CREATE) {
                        ALLogger.info(path + " was created!");
                        // onEvent runs on the observer's own thread, which has no Looper for a toast.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ALDeviceUtil.getCurrentActivity().getApplicationContext(), path + " was created!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };

            // The list is created only when the first existing folder gets an observer, so it
            // stays null when none of the paths exist.
            if (fileObservers == null) {
                fileObservers = new ArrayList<>();
            }
            fileObservers.add(fileObs);
            fileObs.startWatching();
        }
    }

    /**
     * Wraps a single view in a list, so it is drawn alone onto a screen-sized bitmap at its own
     * screen position.
     */
    private static byte[] captureView(View view) {
        List<View> views = new ArrayList<>(Arrays.asList(view));
        return captureScreenshot(views);
    }

    /**
     * Depth-first walk. SurfaceView is not a ViewGroup, so it reaches the second branch, and other
     * plain views are skipped.
     */
    private static void collectSurfaceViews(View view, List<SurfaceView> surfaceViews) {
        if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) view;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                collectSurfaceViews(vGroup.getChildAt(i), surfaceViews);
            }
        } else if (view instanceof SurfaceView) {
            surfaceViews.add((SurfaceView) view);
        }
    }

    /**
     * Draws the views in list order onto one screen-sized bitmap, so later views cover earlier
     * ones, and returns PNG bytes. Null or empty input returns null. After a caught exception it
     * returns baos's bytes, which exist only if the failure happened during compression; otherwise
     * it returns null.
     */
    public static byte[] captureScreenshot(List<View> views) {
        if (views != null && views.size() != 0) {
            Bitmap result = null;
            Canvas screenCanvas = null;
            ByteArrayOutputStream baos = null;
            try {
                // Taken from the statics set by the constructor. If no instance was built they are
                // zero, createBitmap throws, and the method returns null.
                final int screen_width = ALDeviceUtil.screenWidth;
                final int screen_height = ALDeviceUtil.screenHeight;

                int[] location = new int[2];

                for (int v = 0; v < views.size(); v++) {
                    View view = views.get(v);

                    // The layout params of the view's window supply the dim flag and dim amount
                    // used below.
                    WindowManager.LayoutParams lParams = findWindowLayoutParams(view);
                    ALLogger.debug("drawing view type : %s, alpha :%s, view %s, context : %s",
                            lParams.type, lParams.alpha, view, unwrapContext(view.getContext()));
                    // The drawing cache is enabled only while viewImg is taken from it, then
                    // destroyed and disabled again.
                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache();
                    Bitmap viewImg = Bitmap.createBitmap(view.getDrawingCache());
                    view.destroyDrawingCache();
                    view.setDrawingCacheEnabled(false);

                    // From API 24 each surface's content is painted into the view's bitmap at the
                    // SurfaceView's place within the view before that bitmap goes onto the screen
                    // canvas.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // find all surfaceviews
                        List<SurfaceView> surfaceViews = new ArrayList<SurfaceView>();
                        collectSurfaceViews(view, surfaceViews);
                        // merge them to final bitmap
                        SurfaceCapturer surfaceCapturer = new SurfaceCapturer();
                        int[] surfaceLocation = new int[2];
                        // Here location holds the view's window position. Each surface is drawn at
                        // its own window position minus this one, e.g. a view at (0,100) and a
                        // surface at (0,300) place the surface at (0,200) inside viewImg.
                        view.getLocationInWindow(location);
                        for (int i = 0; i < surfaceViews.size(); i++) {
                            SurfaceView sv = surfaceViews.get(i);
                            // init target bitmap
                            Bitmap surfaceScreenshotBitmap = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
                            // capture surface
                            surfaceCapturer.capture(sv, surfaceScreenshotBitmap);
                            // merge bitmaps
                            sv.getLocationInWindow(surfaceLocation);
                            Canvas c = new Canvas(viewImg);
                            c.drawBitmap(surfaceScreenshotBitmap, surfaceLocation[0] - location[0],
                                    surfaceLocation[1] - location[1], null);
                        }
                    }

                    // location is then reused for the view's screen position, which is where
                    // viewImg lands on the screen canvas.
                    view.getLocationOnScreen(location);

                    // first view: create the screen sized bitmap
                    if (result == null) {
                        result = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.ARGB_8888);
                        screenCanvas = new Canvas(result);
                    }

                    boolean drawn = false;
                    // For a window with FLAG_DIM_BEHIND, everything already drawn is darkened with
                    // black before this view goes on top. The alpha is 255 times dimAmount,
                    // rounded, e.g. dimAmount 0.6 gives 153.
                    if ((lParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                        ALLogger.debug("Dimmed Background detected! Drawing!! Amount %s", lParams.dimAmount);
                        int colorTint = Math.round(255 * lParams.dimAmount);
                        screenCanvas.drawARGB(colorTint, 0, 0, 0);
                        drawn = true;
                    }

                    ALLogger.debug("screen w: %s, h: %s", result.getWidth(), result.getHeight());

                    ALLogger.debug("drawing view - img w %s view w %s, img h %s view %s",
                            viewImg.getWidth(), view.getWidth(),
                            viewImg.getHeight(), view.getHeight());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ALLogger.debug("view elevation : %s", view.getElevation());
                    }
                    screenCanvas.drawBitmap(viewImg, location[0], location[1], null);


                    // Draw borders around views that don't cover the whole screen and have no dimmed background
                    if (!drawn) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Only on API 21 and later, and only when the view bitmap differs from
                            // the screen bitmap in width or height, a border inset by the view's
                            // padding is drawn.
                            if (viewImg.getWidth() != result.getWidth()
                                    || viewImg.getHeight() != result.getHeight()) {

                                ALLogger.debug("drawing borders!");
                                Paint paint = new Paint();
                                paint.setColor(0xFF000000);
                                paint.setStrokeWidth(1.0f);
                                paint.setStyle(Paint.Style.STROKE);
                                // setAlpha after setColor replaces the opaque alpha, giving a
                                // faint line at 36 out of 255.
                                paint.setAlpha(36);
                                screenCanvas.drawRect(
                                        location[0] + view.getPaddingLeft(),
                                        location[1] + view.getPaddingTop(),
                                        location[0] + viewImg.getWidth() - view.getPaddingRight(),
                                        location[1] + viewImg.getHeight() - view.getPaddingBottom(),

                                        paint);
                            }
                        }
                    }
                }

                baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                result.compress(Bitmap.CompressFormat.PNG, 100, baos);
                return baos.toByteArray();
            } catch (Exception e) {
                ALLogger.debug("Exception capturing screenshot! %s", e);
            }
            return baos != null ? baos.toByteArray() : null;
        } else {
            ALLogger.warn("CaptureScreenshot failed : views is null or empty!");
            return null;
        }
    }


    /**
     * Reads the private mViews and mParams of the global window manager through reflection:
     * WindowManagerGlobal from API 17, WindowManagerImpl before that. Visible root views that are
     * not ALOverlay instances are returned in ascending window type, so captureScreenshot draws
     * higher types last. On a reflective failure the stack trace is printed and the list built so
     * far, usually empty, is returned.
     */
    public static List<View> getVisibleWindowViews() {
        List<View> views = new ArrayList<View>();
        Map<View, Integer> windowTypes = new HashMap<View, Integer>();
        try {
            Class clazz;
            WeakReference<Object> reference;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                clazz = Class.forName("android.view.WindowManagerGlobal");
                reference = new WeakReference<Object>(clazz.getMethod("getInstance").invoke(null, (Object[]) null));
            } else {
                clazz = Class.forName("android.view.WindowManagerImpl");
                reference = new WeakReference<Object>(clazz.getMethod("getDefault").invoke(null, (Object[]) null));
            }

            Field fViews = clazz.getDeclaredField("mViews");
            fViews.setAccessible(true);
            Field fParams = clazz.getDeclaredField("mParams");
            fParams.setAccessible(true);
            Field fieldRoots = clazz.getDeclaredField("mRoots");
            fieldRoots.setAccessible(true);

            int appWindowCnt = 0;

            // From API 18 the code reads the fields as ArrayLists, before that as arrays. Both are
            // indexed in parallel, so entry i of mParams belongs to view i.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                // Walks from the newest window to the oldest; the final order comes from the sort
                // below, not from this loop.
                for (int i = ((ArrayList) fViews.get(reference.get())).size() - 1; i >= 0; i--) {
                    View view = (View) ((ArrayList) fViews.get(reference.get())).get(i);
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ((ArrayList) fParams.get(reference.get())).get(i);

                    // Views that are not shown, or that are ALOverlay instances, are only logged,
                    // not collected.
                    if (view.isShown() && !(view instanceof ALOverlay)) {
                        // TYPE_APPLICATION windows are counted only to log when more than one is
                        // visible.
                        if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                            appWindowCnt++;
                        }
                        windowTypes.put(view, layoutParams.type);
                    }
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    ALLogger.debug("View found %s, type : %s, activity %s, pos x: %s, pos y: %s, isShown %s", view, layoutParams.type, getActivityFromView(view), location[0], location[1], view.isShown());
                }
            } else {
                for (int i = ((Object[]) fViews.get(reference.get())).length - 1; i >= 0; i--) {
                    View view = (View) ((Object[]) fViews.get(reference.get()))[i];
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ((Object[]) fParams.get(reference.get()))[i];

                    if (view.isShown() && !(view instanceof ALOverlay)) {
                        if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                            appWindowCnt++;
                        }
                        windowTypes.put(view, layoutParams.type);
                    }

                    int[] location = new int[2];
                    ALLogger.debug("View found %s, type : %s, activity %s, pos x: %s, pos y: %s, isShown %s", view, layoutParams.type, getActivityFromView(view), location[0], location[1], view.isShown());
                }
            }

            if (appWindowCnt > 1) {
                ALLogger.debug("More than one active visible Application window found!! Count : %s", appWindowCnt);
            }

            // order views by ascending window type
            for (View view : windowTypes.keySet()) {
                int type = windowTypes.get(view);

                // Inserts each view before the first placed view with a strictly greater type, or
                // appends it. Example: placed types [1, 1000] and a new type 2 give [1, 2, 1000].
                // Views with equal types keep the HashMap's iteration order, which is unspecified.
                int index = -1;
                for (int i = 0; i < views.size(); i++) {
                    // The map holds a type for every placed view, so this unboxing sees no null.
                    if (windowTypes.get(views.get(i)) > type) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    views.add(index, view);
                } else {
                    views.add(view);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return views;
    }

    /**
     * Uses the same reflective lookup as getVisibleWindowViews, searching newest first for the
     * entry whose view equals this view's root view, and returns the params at that index. Returns
     * null when there is no match or the reflection fails.
     */
    private static WindowManager.LayoutParams findWindowLayoutParams(View view) {
        View rootView = view.getRootView();
        try {
            Class clazz;
            WeakReference<Object> reference;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                clazz = Class.forName("android.view.WindowManagerGlobal");
                reference = new WeakReference<Object>(clazz.getMethod("getInstance").invoke(null, (Object[]) null));
            } else {
                clazz = Class.forName("android.view.WindowManagerImpl");
                reference = new WeakReference<Object>(clazz.getMethod("getDefault").invoke(null, (Object[]) null));
            }

            Field fViews = clazz.getDeclaredField("mViews");
            fViews.setAccessible(true);
            Field fParams = clazz.getDeclaredField("mParams");
            fParams.setAccessible(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                for (int i = ((ArrayList) fViews.get(reference.get())).size() - 1; i >= 0; i--) {
                    if (((View) ((ArrayList) fViews.get(reference.get())).get(i)).equals(rootView)) {
                        return (WindowManager.LayoutParams) ((ArrayList) fParams.get(reference.get())).get(i);
                    }
                }
            } else {
                for (int i = ((Object[]) fViews.get(reference.get())).length - 1; i >= 0; i--) {
                    if (((View) ((Object[]) fViews.get(reference.get()))[i]).equals(rootView)) {
                        return (WindowManager.LayoutParams) ((Object[]) fParams.get(reference.get()))[i];
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A non-ViewGroup argument throws IllegalArgumentException. Otherwise the private listener
     * field is read through reflection; a reflective failure prints and returns null, and a group
     * with no listener also gives null.
     */
    private static ViewGroup.OnHierarchyChangeListener getOnHierarchyChangeListener(Object pParameter) {
        if (!(pParameter instanceof ViewGroup)) {
            throw new IllegalArgumentException("pParameter must be a ViewGroup!");
        }

        try {
            Field field = ViewGroup.class.getDeclaredField("mOnHierarchyChangeListener");
            field.setAccessible(true);
            return (ViewGroup.OnHierarchyChangeListener) field.get(pParameter);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Walks clazz and its ancestors comparing simple names only, so a class of that simple name in
     * any package matches, e.g. any Activity subclass with toCheck "Activity". Returns false after
     * reaching a class with no superclass, such as Object or an interface.
     */
    public static boolean hasSuperclassNamed(Class<?> clazz, String toCheck) {
        while (true) {
            if (clazz.getSimpleName().equals(toCheck)) {
                return true;
            }
            if (clazz.getSuperclass() != null) {
                if (clazz.getSuperclass().getSimpleName().equals(toCheck)) {
                    return true;
                }
            } else {
                break;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }
}
