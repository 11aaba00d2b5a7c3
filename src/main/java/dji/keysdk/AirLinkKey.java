/*
 * Builds typed keys for air-link parameters. Each public factory takes one of the string constants
 * below and forwards it to a private overload with index 0. That overload asks KeyHelper for a
 * DJISDKCacheKey, either under the generic "AirLink" component or through a Lightbridge, OcuSync
 * or WiFi link helper. createWithCacheKey then wraps the result in a new AirLinkKey. The class
 * declares no fields of its own beyond the constants, and each call builds an independent key, so
 * the factories can be called in any order.
 */
package dji.keysdk;

import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AirLinkKey extends DJIKey {

    /**
     * Marker annotations that tag which parameter names each factory expects. CLASS retention
     * keeps them in the class file but hides them from runtime reflection, so they inform readers
     * and tools and check nothing at run time.
     */
    @Retention(value = RetentionPolicy.CLASS)
    @interface AirLinkParamKey {}


    @Retention(value = RetentionPolicy.CLASS)
    @interface LightbridgeLinkParamKey {}


    @Retention(value = RetentionPolicy.CLASS)
    @interface OcuSyncLinkParamKey {}


    @Retention(value = RetentionPolicy.CLASS)
    @interface WIFILinkParamKey {}

    /**
     * Parameter names passed to the factories. The string value, not the constant name, is what
     * reaches KeyHelper, so changing a value changes which key is built.
     */
    public static final String AIRCRAFT_ANTENNA_RSSI = "AircraftAntennaRSSI";
    public static final String AVAILABLE_CHANNEL_NUMBERS = "AvailableChannelNumbers";
    public static final String BANDWIDTH = "Bandwidth";
    public static final String BANDWIDTH_ALLOCATION_FOR_HDMI_VIDEO_INPUT_PORT = "BandwidthAllocationForHDMIVideoInputPort";
    public static final String BANDWIDTH_ALLOCATION_FOR_LB_VIDEO_INPUT_PORT = "BandwidthAllocationForLBVideoInputPort";
    public static final String CHANNEL_INTERFERENCE = "ChannelInterference";
    public static final String CHANNEL_NUMBER = "ChannelNumber";
    public static final String CHANNEL_RANGE = "ChannelRange";
    public static final String CHANNEL_SELECTION_MODE = "ChannelSelectionMode";
    public static final String DATA_RATE = "DataRate";
    public static final String DOWNLINK_SIGNAL_QUALITY = "DownlinkSignalQuality";
    public static final String DYNAMIC_DATA_RATE = "DynamicDataRate";
    public static final String FREQUENCY_POINT_INDEX = "FrequencyPointIndex";
    public static final String FREQUENCY_POINT_INDEX_VALID_RANGE = "FrequencyPointIndexValidRange";
    public static final String FREQUENCY_POINT_RSSIS = "FrequencyPointRSSIs";
    public static final String HDMI_OUTPUT_FORMAT = "HDMIOutputFormat";
    public static final String IS_EXT_VIDEO_INPUT_PORT_ENABLED = "isEXTVideoInputPortEnabled";
    public static final String IS_LIGHTBRIDGE_LINK_SUPPORTED = "IsLightbridgeLinkSupported";
    public static final String IS_WIFI_LINK_SUPPORTED = "IsWiFiLinkSupported";
    /**
     * Shares the value "FrequencyBand" with WIFI_FREQUENCY_BAND. The two differ only in which
     * factory receives them, Lightbridge or WiFi, so the link helper chosen, not the name, tells
     * them apart.
     */
    public static final String LB_FREQUENCY_BAND = "FrequencyBand";
    public static final String MAGNETIC_INTERFERENCE = "MagneticInterference";
    public static final String PASSWORD = "Password";
    public static final String PIP_POSITION = "PIPPosition";
    public static final String REBOOT = "Reboot";
    public static final String REMOTE_CONTROLLER_ANTENNA_RSSI = "RemoteControllerAntennaRSSI";
    public static final String SDI_OUTPUT_FORMAT = "SDIOutputFormat";
    public static final String SECONDARY_VIDEO_DISPLAY_MODE = "SecondaryVideoDisplayMode";
    public static final String SECONDARY_VIDEO_OSD_BOTTOM_MARGIN = "SecondaryVideoOSDBottomMargin";
    public static final String SECONDARY_VIDEO_OSD_ENABLED = "SecondaryVideoOSDEnabled";
    public static final String SECONDARY_VIDEO_OSD_LEFT_MARGIN = "SecondaryVideoOSDLeftMargin";
    public static final String SECONDARY_VIDEO_OSD_RIGHT_MARGIN = "SecondaryVideoOSDRightMargin";
    public static final String SECONDARY_VIDEO_OSD_TOP_MARGIN = "SecondaryVideoOSDTopMargin";
    public static final String SECONDARY_VIDEO_OSD_UNIT = "SecondaryVideoOSDUnits";
    public static final String SECONDARY_VIDEO_OUTPUT_ENABLED = "SecondaryVideoOutputEnabled";
    public static final String SECONDARY_VIDEO_OUTPUT_PORT = "SecondaryVideoOutputPort";
    public static final String SSID = "SSID";
    public static final String SUPPORTED_FREQUENCY_BANDS = "SupportedFrequencyBands";
    public static final String TRANSMISSION_MODE = "TransmissionMode";
    public static final String UPLINK_SIGNAL_QUALITY = "UplinkSignalQuality";
    public static final String WARNING_MESSAGES = "WarningMessages";
    public static final String WIFI_FREQUENCY_BAND = "FrequencyBand";

    /**
     * Private so that instances come only from the factories below.
     */
    private AirLinkKey(@NonNull DJISDKCacheKey cacheKey) {
        super(cacheKey);
    }

    /**
     * The component index defaults to 0. Because the indexed overload is private, every AirLink
     * key built through this class uses index 0.
     */
    public static AirLinkKey create(@AirLinkParamKey @NonNull String paramKey) {
        return create(paramKey, 0);
    }

    /**
     * IntRange documents 0 to 10 for lint, but nothing here checks it, so any value is passed
     * straight to KeyHelper.
     */
    private static AirLinkKey create(@AirLinkParamKey @NonNull String paramKey, @IntRange(from = 0, to = 10) int index) {
        return createWithCacheKey(KeyHelper.get("AirLink", index, paramKey));
    }

    /**
     * Takes a Lightbridge parameter name and always uses index 0.
     */
    public static AirLinkKey createLightbridgeLinkKey(@LightbridgeLinkParamKey @NonNull String paramKey) {
        return createLightbridgeLinkKey(paramKey, 0);
    }

    /**
     * The leading argument is 0, and so is the index from the public overload. For example,
     * createLightbridgeLinkKey(CHANNEL_NUMBER) asks KeyHelper.getLightbridgeLinkKey(0, 0,
     * "ChannelNumber").
     */
    private static AirLinkKey createLightbridgeLinkKey(@LightbridgeLinkParamKey @NonNull String paramKey, @IntRange(from = 0, to = 10) int index) {
        return createWithCacheKey(KeyHelper.getLightbridgeLinkKey(0, index, paramKey));
    }

    /**
     * Takes an OcuSync parameter name and always uses index 0.
     */
    public static AirLinkKey createOcuSyncLinkKey(@OcuSyncLinkParamKey @NonNull String paramKey) {
        return createOcuSyncLinkKey(paramKey, 0);
    }

    /**
     * Same shape as the Lightbridge path, but built by KeyHelper.getOcuSyncLinkKey with 0 as the
     * leading argument.
     */
    private static AirLinkKey createOcuSyncLinkKey(@OcuSyncLinkParamKey @NonNull String paramKey, @IntRange(from = 0, to = 10) int index) {
        return createWithCacheKey(KeyHelper.getOcuSyncLinkKey(0, index, paramKey));
    }

    /**
     * Takes a WiFi parameter name; WIFI_FREQUENCY_BAND routed here yields a WiFi-link key rather
     * than a Lightbridge one.
     */
    public static AirLinkKey createWiFiLinkKey(@WIFILinkParamKey @NonNull String paramKey) {
        return createWiFiLinkKey(paramKey, 0);
    }

    /**
     * Built by KeyHelper.getWiFiAirLinkKey with 0 as the leading argument and the given index.
     */
    private static AirLinkKey createWiFiLinkKey(@WIFILinkParamKey @NonNull String paramKey, @IntRange(from = 0, to = 10) int index) {
        return createWithCacheKey(KeyHelper.getWiFiAirLinkKey(0, index, paramKey));
    }

    /**
     * The only place instances are constructed. CheckResult lets lint flag callers that discard
     * the new key.
     */
    @CheckResult
    private static AirLinkKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new AirLinkKey(cacheKey);
    }
}
