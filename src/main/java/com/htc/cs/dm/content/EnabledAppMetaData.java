/*
 * Decides whether an installed package takes part in device management by reading its manifest
 * meta-data and a linked XML resource, and builds an EnabledAppSpec from the result.
 * getEnabledAppSpec looks up the package, requires a meta-data entry that points to an XML
 * resource, loads that resource through the package's own context, and parses a device-management
 * root holding version child tags. A non-empty version key, together with the manifest's version
 * code and name, becomes the spec. Each failing step logs and returns null, and isEnabledApp just
 * tests for a non-null spec.
 */
package com.htc.cs.dm.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DAO for obtaining metadata for an app required to integrate with the client side of the device management service.
 */
public class EnabledAppMetaData {

    public static final int DEFAULT_ANDROID_VERSION_CODE = 0;

    /**
     * Substituted when a package's manifest has no versionName.
     */
    public static final String DEFAULT_ANDROID_VERSION_NAME = "<unknown>";

    private static final Logger LOGGER = LoggerFactory.getLogger(EnabledAppMetaData.class);

    /**
     * Singleton pattern.
     */
    private static EnabledAppMetaData sInstance = null;

    /**
     * Manifest meta-data key whose value is the resource ID of the package's device-management
     * XML.
     */
    private static final String DM_METADATA_NAME = "com.htc.cs.dm";

    /**
     * Root element the XML resource must start with; its children must all be version elements
     * carrying a key attribute.
     */
    private static final String DEVICE_MANAGEMENT_TAG = "device-management";
    private static final String VERSION_TAG = "version";
    private static final String VERSION_TAG_KEY_ATTRIBUTE = "key";

    private Context appContext;

    /**
     * Get an EnabledAppMetaData singleton.
     * 
     * @param context
     *            An application context.
     * @return An instance for the given context.
     */
    public static EnabledAppMetaData get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (EnabledAppMetaData.class) {
            if (sInstance == null) {
                sInstance = new EnabledAppMetaData(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private EnabledAppMetaData(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Determine if a given app is "enabled" with respect to the device management service.
     * 
     * @param packageName
     *            The app to check contains metadata required to join the device management service.
     * @return True if the app is "enabled"; false otherwise.
     */
    public boolean isEnabledApp(String packageName) {
        return getEnabledAppSpec(packageName) != null;
    }

    /**
     * If the given application is "enabled" return a spec detailing version information and any other metadata used by the service.
     * <p/>
     * Return null if this is not an "enabled" application.
     * 
     * @param packageName
     *            The app to examine.
     */
    public EnabledAppSpec getEnabledAppSpec(String packageName) {
        PackageManager pkgMgr = appContext.getPackageManager();
        try {
            // GET_META_DATA is needed so that applicationInfo.metaData is filled in; without it
            // the later meta-data check would return null for every package.
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return getEnabledAppSpec(pkgInfo);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.debug("No such package: [{}].", packageName);
        }

        return null;
    }

    EnabledAppSpec getEnabledAppSpec(PackageInfo pkgInfo) {
        String packageName = pkgInfo.packageName;
        LOGGER.trace("Examining app: [{}]...", packageName);

        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        Bundle metaData = appInfo.metaData;
        if (metaData == null) {
            LOGGER.trace("No AndroidManifest meta-data available for: [{}]", packageName);
            return null;
        }

        Context packageContext;
        try {
            // A context for the other package is required because the meta-data value is a
            // resource ID inside that package's resources, not this app's.
            packageContext = appContext.createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.trace("Package not found: [{}]", packageName);
            return null;
        }

        // Bundle.getInt returns 0 when the key is absent or not an int, and 0 is never a valid
        // resource ID, so 0 means no device-management resource.
        int metaDataId = metaData.getInt(DM_METADATA_NAME);
        if (metaDataId == 0) {
            LOGGER.trace("No DM meta-data resource found: [{}]", packageName);
            return null;
        }

        DMMetaData dmMetaData = loadDMClientMetaData(packageContext, metaDataId);
        if (dmMetaData == null) {
            LOGGER.trace("No DM meta-data available for: [{}]", packageName);
            return null;
        }

        Integer versionCode = pkgInfo.versionCode;
        if (versionCode == null) {
            LOGGER.info("No android:versionCode in manifest for {}: assuming a value of {}", packageName, DEFAULT_ANDROID_VERSION_CODE);
            versionCode = DEFAULT_ANDROID_VERSION_CODE;
        }

        // versionName is null when the manifest omits android:versionName.
        String versionName = pkgInfo.versionName;
        if (versionName == null) {
            LOGGER.info("No android:versionName in manifest for {}: assuming a value of \"{}\"", packageName, DEFAULT_ANDROID_VERSION_NAME);
            versionName = DEFAULT_ANDROID_VERSION_NAME;
        }

        String versionKey = dmMetaData.getVersionKey();
        LOGGER.trace("Found DM client meta data: appID={}, versionKey={}, versionCode={}, versionName={}", packageName, versionKey,
                versionCode, versionName);

        // Rejects both a null key, from a missing version tag or missing key attribute, and an
        // empty one.
        if (TextUtils.isEmpty(versionKey)) {
            LOGGER.info("Empty version key...ignoring this app.");
            return null;
        }

        LOGGER.info("*** Found DM enabled app: appID={}, versionKey={}, versionCode={}, versionName={}", packageName, versionKey,
                versionCode, versionName);
        return new EnabledAppSpec(packageName, versionKey, versionCode, versionName);
    }

    private DMMetaData loadDMClientMetaData(Context pkgContext, int metaDataId) {
        DMMetaData metaData = null;

        LOGGER.trace("Loading DM client meta data from resources...");
        Resources resources = pkgContext.getResources();
        XmlResourceParser parser = resources.getXml(metaDataId);
        if (parser == null) {
            return metaData;
        }

        try {
            LOGGER.trace("Parser at: event={} name={}", parser.getEventType(), parser.getName());

            int eventType;
            // Skips the start-document event and anything else until the first element, or stops
            // at the end of an empty document.
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                LOGGER.trace("Skipping: event={} name={}", eventType, parser.getName());
            }
            LOGGER.trace("Parser at: event={} name={}", parser.getEventType(), parser.getName());
            // Throws if the first element is not device-management, or if the document ended; the
            // catch below then makes the method return null.
            parser.require(XmlPullParser.START_TAG, null, DEVICE_MANAGEMENT_TAG);

            metaData = parseDeviceManagementTag(parser);

            // Children are consumed, so the parser must now be on the root's end tag; metaData is
            // already assigned, so if this check throws, the parsed result is still returned.
            parser.require(XmlPullParser.END_TAG, null, DEVICE_MANAGEMENT_TAG);

        } catch (XmlPullParserException e) {
            LOGGER.error("Malformed DM meta data for application: packageName={}", pkgContext.getPackageName());
        } catch (IOException e) {
            LOGGER.error("I/O error attempting to parse DM meta data for application: packageName={}", pkgContext.getPackageName(), e);
        } finally {
            // Closes the parser on every path, including parse errors.
            parser.close();
        }

        return metaData;
    }

    /**
     * Walks each child element of the root; nextTag stops the loop at the root's end tag. If
     * several version tags occur, the last key wins, for example keys a then b give b. With no
     * children the key stays null.
     */
    private DMMetaData parseDeviceManagementTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        String versionKey = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();
            if (VERSION_TAG.equals(tagName)) {
                versionKey = parseVersionTag(parser);
            } else {
                // Any other child element aborts parsing, which the caller turns into a null
                // result.
                throw new XmlPullParserException(String.format("Expecting a [%s] tag but got [%s]", VERSION_TAG, tagName));
            }
        }

        DMMetaData metaData = new DMMetaData(versionKey);
        return metaData;
    }

    /**
     * Reads the key attribute with no namespace, then requires the very next tag to be version's
     * end tag, so a version element may contain no child elements; on return the parser sits on
     * that end tag, ready for the caller's next nextTag.
     */
    private String parseVersionTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        String versionKey = attrs.getAttributeValue(null, VERSION_TAG_KEY_ATTRIBUTE);
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, VERSION_TAG);

        LOGGER.trace("Found version definition: key={}", versionKey);

        return versionKey;
    }

    /**
     * Carries the parsed version key, which may be null when no version tag was found.
     */
    private static class DMMetaData {

        private String versionKey;

        public DMMetaData(String versionKey) {
            this.versionKey = versionKey;
        }

        public String getVersionKey() {
            return versionKey;
        }
    }
}
