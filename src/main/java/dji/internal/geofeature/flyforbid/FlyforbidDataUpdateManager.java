/*
 * Keeps the local no-fly-zone database in step with remote servers. requestNfzParams fetches
 * signed parameters, checks their HMAC, and sets the country, data source and API key in fields
 * and shared preferences. downloadDataFromServer then builds a signed URL, fetches zone lists, and
 * on a worker thread writes them into FinalDb in one batch keyed by area_id before refreshing the
 * controller. handleDataUpdate sends position-driven messages to a state machine that is built
 * with this manager as its owner, and the last-fetched coordinates decide whether another fetch is
 * signalled. mCountry, mDataSource and the last coordinates are shared by the HTTP callbacks, the
 * worker threads and callers.
 */
package dji.internal.geofeature.flyforbid;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dji.frame.util.V_AppUtils;
import com.dji.frame.util.JsonParser;
import com.dji.frame.util.StringHelper;

import dji.gs.models.DjiLatLng;
import dji.internal.geofeature.flyforbid.flyunlimit.DJIFlyUnlimitManager;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.DJINoFlyZoneParamsResult;
import dji.internal.geofeature.flyforbid.flyunlimit.util.FUUtils;
import dji.internal.geofeature.flyforbid.interfaces.FlyforbidDataDownloadCallback;
import dji.internal.geofeature.flyforbid.interfaces.FlyforbidDataUpdateBaseCallback;
import dji.internal.geofeature.flyforbid.jsonbean.FlyforbidServerResult;
import dji.internal.geofeature.flyforbid.jsonbean.FlyforbidServerResultAirMap;
import dji.internal.util.FlyZoneUtil;
import dji.log.DJILog;
import dji.logic.geo.GeoSwitchHelper;
import dji.midware.broadcastReceivers.DJINetWorkReceiver;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.FlyForbidProtocol;
import dji.midware.data.forbid.model.FlyForbidElement;
import dji.midware.data.forbid.model.FlyForbidElementAirMap;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.PreferencesHelper;
import dji.midware.util.NetworkHelper;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.afinal.FinalHttp;
import dji.thirdparty.afinal.http.AjaxCallBack;
import dji.thirdparty.v3.eventbus.EventBus;

import java.util.Locale;

public class FlyforbidDataUpdateManager {
    private static final String IS_GEO_SYSTEM_SUPPORTED = "geo_system_flag";
    private static final String STATE_MACHINE_NAME = "FlyforbidDataUpdateManager";
    /**
     * Endpoints and keys come from native calls when the class loads. ANDROID_KEY signs outgoing
     * requests and checks response signatures, and each accepted parameters response replaces
     * AIRMAP_API_KEY.
     */
    private static final String NO_FLY_ZONE_PARAMS = SDKRelativeJNI.native_getGeoNoFlyZonesUrl();
    private static final String FLY_FORBID_UPDATE_URL = SDKRelativeJNI.native_getGeoFlyForbidUrl();
    private static final String SP_KEY_AIRMAP_API_KEY = "sp_key_airmap_api_key";
    private static final String UPDATE_AIRMAP_DATA_URL = SDKRelativeJNI.native_getGeoAirmapDataUrl();
    private static String ANDROID_KEY = SDKRelativeJNI.native_getGeoAndroidKey();
    private static String AIRMAP_API_KEY = SDKRelativeJNI.native_getGeoAirmapApiKey();
    private Context mContext;
    private FinalDb mFinalDb;
    private FlyforbidUpdateStateMachine mUpdateStateMachine;
    /**
     * When true, a parameters response for country "CN" has its type forced to "airmap" before it
     * is stored.
     */
    private boolean isFlyUnlimitForTestFly = false;
    /**
     * Defaults used in signed download URLs until requestNfzParams accepts a response. mDataSource
     * also decides which JSON shape the download parser expects.
     */
    private String mCountry = "unknown";
    private String mDataSource = "airmap";
    /**
     * -1 in both means no position has been fetched yet, and handleDataUpdate treats that as a
     * reason to signal the state machine. Set after a successful parameters request or after a
     * download run that reaches its end.
     */
    private double mLastGetNetworkLat = -1.0d;
    private double mLastGetNetworkLng = -1.0d;
    /**
     * Highest updated_at seen among airmap elements. It is loaded from preferences before each
     * airmap batch and saved back to them afterwards.
     */
    private long mUpdateTimeAirmap = 0;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    public FlyforbidDataUpdateManager(Context context) {
        // Keeps the application context rather than the context passed in. The database comes from
        // the shared fly-forbid controller, and the state machine is started right away with this
        // manager as its owner.
        this.mContext = context.getApplicationContext();
        this.mFinalDb = DJIFlyForbidController.getInstance(this.mContext).getDb();
        this.mUpdateStateMachine = new FlyforbidUpdateStateMachine(STATE_MACHINE_NAME, this);
        this.mUpdateStateMachine.start();
        this.sharedPref = PreferencesHelper.getPreferences(DJISDKManager.getInstance().getContext());
        this.editor = this.sharedPref.edit();
    }

    /**
     * Null text fields become empty strings, then the element is written into the open batch with
     * its area_id as the match value. A null database or null element is skipped without error.
     * Must run between saveManyByWhereStart and saveManyEndByWhere.
     */
    private void checkAndStoreToDataBase(FlyForbidElement flyForbidElement) {
        if (this.mFinalDb != null && flyForbidElement != null) {
            if (flyForbidElement.city == null) {
                flyForbidElement.city = "";
            }
            if (flyForbidElement.name == null) {
                flyForbidElement.name = "";
            }
            if (flyForbidElement.points == null) {
                flyForbidElement.points = "";
            }
            FinalDb finalDb = this.mFinalDb;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("");
            stringBuilder.append(flyForbidElement.area_id);
            finalDb.saveManyStepByWhere(flyForbidElement, stringBuilder.toString());
        }
    }

    /**
     * Same normalisation as checkAndStoreToDataBase for airmap elements, plus the type 29
     * time-window rewrite. Returns the element's updated_at so the caller can keep the newest one,
     * or 0 when the database or the element is null.
     */
    private long checkAndStoreToDataBaseAirMap(FlyForbidElementAirMap flyForbidElement) {
        if (this.mFinalDb == null || flyForbidElement == null) {
            return 0;
        }
        if (flyForbidElement.city == null) {
            flyForbidElement.city = "";
        }
        if (flyForbidElement.name == null) {
            flyForbidElement.name = "";
        }
        if (flyForbidElement.points == null) {
            flyForbidElement.points = "";
        }
        // A currently active type 29 zone is restarted now and kept for three hours
        if (!(flyForbidElement.type != 29 || flyForbidElement.begin_at >= FUUtils.currentTimeSencs() || flyForbidElement.end_at <= FUUtils.currentTimeSencs())) {
            NFZLogUtil.LOGD("**into type 29 changed");
            // Example: with now at 1000, begin_at 500 and end_at 5000, the zone becomes 1000 to
            // 11800. A type 29 zone that has not begun yet or has already ended keeps its times.
            flyForbidElement.begin_at = FUUtils.currentTimeSencs();
            flyForbidElement.end_at = FUUtils.currentTimeSencs() + 10800; // 3h
        }

        FinalDb finalDb = this.mFinalDb;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(flyForbidElement.area_id);
        finalDb.saveManyStepByWhere(flyForbidElement, stringBuilder.toString());
        return flyForbidElement.updated_at;
    }

    /**
     * Sends a signed GET for zone data near lat/lng. isAirmap chooses the host, while mDataSource
     * decides how the response is parsed. Without network, onFailed runs at once. Otherwise the
     * result is reported from the HTTP failure path or from the worker thread. When mDataSource is
     * neither "airmap" nor "dji", no callback is made.
     */
    private void downloadDataFromServer(final double lat, final double lng,
                                        boolean isAirmap,  final FlyforbidDataDownloadCallback callback) {
        if (!NetworkHelper.isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        // Country and timestamp are captured once, so the signed string and the query parameters
        // use the same values.
        final String country = this.mCountry;
        final String str = DJISDKManager.getInstance().getSDKVersion();
        final String timestamp = String.format(Locale.getDefault(), "%d", new Object[]{Long.valueOf(System.currentTimeMillis())});

        // The signed string joins lat, lng, country, "android", SDK version, "0", timestamp and
        // data source with no separators.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(lat);
        stringBuilder.append(lng);
        stringBuilder.append(country);
        stringBuilder.append("android");
        stringBuilder.append(str);
        stringBuilder.append("0");
        stringBuilder.append(timestamp);
        stringBuilder.append(this.mDataSource);
        String stringBuilder2 = stringBuilder.toString();

        StringBuilder stringBuilder3 = new StringBuilder();
        String host;
        if (isAirmap) {
            host = UPDATE_AIRMAP_DATA_URL;
        } else {
            host = FLY_FORBID_UPDATE_URL;
        }
        stringBuilder3.append("%s%s&version=1.3&lat=%s&lng=%s&country=%s&os=%s&appVersion=%s&timestamp=%s&signature=%s&datasource=%s");

                // Fills in the host, 0, coordinates, country, os, SDK version, timestamp, the
                // HMAC-SHA256 of the signed string under ANDROID_KEY, and the data source. Spaces
                // then become '+' so they do not break the query.
                host = String.format(Locale.getDefault(),
                stringBuilder3.toString(),
                host, 0L, lat, lng, country, "android", str, timestamp,
                FlyZoneUtil.encryptHmacSha256(stringBuilder2, ANDROID_KEY),
                mDataSource)
                .replace(' ', '+');

        FinalHttp requestDataWithUrl = new FinalHttp();
        // The API key header is added only for the non-airmap host. Its value is read from
        // DJIFlyUnlimitManager when the call is made.
        if (!isAirmap) {
            requestDataWithUrl.addHeader("X-API-Key", DJIFlyUnlimitManager.getAirmapAPIKey());
        }

        requestDataWithUrl.get(host, new AjaxCallBack<String>() {
            public void onFailure(Throwable th, int errorNo, String errorMsg) {
                NFZLogUtil.savedLOGE("********Update data from server onFailure: " + errorMsg);
                if (callback != null) {
                    callback.onFailed();
                }
            }

            public void onSuccess(String t) {
                NFZLogUtil.LOGD("*********downloadDataFromServer onSuccess: type: " + mDataSource);

                // Parsing and database writes run on a new thread for each response, away from the
                // HTTP callback.
                new Thread(new Runnable() {

                    public void run() {
                        if (mDataSource.equals("airmap")) {
                            NFZLogUtil.LOGD("get airmap data onSuccess");
                            FlyforbidServerResultAirMap flyforbidServerResultAirMap = (FlyforbidServerResultAirMap) JsonParser.fromJson(t, FlyforbidServerResultAirMap.class);
                            // A missing release_limits list counts as failure, and the
                            // last-fetched position stays unchanged.
                            if (flyforbidServerResultAirMap == null || flyforbidServerResultAirMap.release_limits == null) {
                                NFZLogUtil.savedLOGE("Update data from server fail!!! Result null");
                                if (callback != null) {
                                    callback.onFailed();
                                    return;
                                }
                                return;
                            }
                            // Update airMap time
                            boolean batchOpen = false;
                            try {
                                // The stored maximum is reloaded before the loop, so updated_at
                                // values from earlier runs still count.
                                mUpdateTimeAirmap = PreferencesHelper.getLong(FlyforbidDataUpdateManager.this.mContext, "flyforbid_updte_at_airmap", 0L);
                                // Every per-element save runs between saveManyByWhereStart and
                                // saveManyEndByWhere. An exception still ends the batch in the catch.
                                FlyforbidDataUpdateManager.this.mFinalDb.saveManyByWhereStart(new FlyForbidElementAirMap(), "area_id");
                                // batchOpen is true only while the batch is open. The catch
                                // therefore ends the batch at most once and never ends a batch
                                // whose start threw.
                                batchOpen = true;

                                for (FlyForbidElementAirMap flyForbidElementAirMap : flyforbidServerResultAirMap.release_limits) {
                                    long updated_at = checkAndStoreToDataBaseAirMap(flyForbidElementAirMap);
                                    // Example: with 100 stored and elements carrying 90, 150 and
                                    // 120, the value saved afterwards is 150.
                                    if (updated_at > mUpdateTimeAirmap) {
                                        mUpdateTimeAirmap = updated_at;
                                    }
                                }
                                PreferencesHelper.putLong(FlyforbidDataUpdateManager.this.mContext, "flyforbid_updte_at_airmap", mUpdateTimeAirmap);
                                // Cleared before ending the batch, so a throw from
                                // saveManyEndByWhere is not followed by a second end call in the
                                // catch.
                                batchOpen = false;
                                FlyforbidDataUpdateManager.this.mFinalDb.saveManyEndByWhere();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                if (batchOpen) {
                                    try {
                                        FlyforbidDataUpdateManager.this.mFinalDb.saveManyEndByWhere();
                                    } catch (Exception endException) {
                                        endException.printStackTrace();
                                    }
                                }
                                if (callback != null) {
                                    callback.onFailed();
                                }
                                return;
                            }
                            // Reached only when the batch saved without throwing, so refresh and
                            // onSuccess run.
                            DJIFlyForbidController.getInstance().refreshDatabase();
                            if (flyforbidServerResultAirMap != null && flyforbidServerResultAirMap.release_limits != null) {
                                NFZLogUtil.savedLOGD("Update data from server saved done, size: " + flyforbidServerResultAirMap.release_limits.size());
                            }
                            if (!isAirmap) {
                                NFZLogUtil.savedLOGD("*****Update data from own server");
                            }
                            // Reports AIRMAP because of the parsed shape, whichever host was
                            // queried.
                            if (callback != null) {
                                callback.onSuccess(DJIFlyForbidController.FlyforbidDataSourceType.AIRMAP);
                            }
                        } else  if(mDataSource.equals("dji")){
                            NFZLogUtil.LOGD("get dji data onSuccess");
                            FlyforbidServerResult flyforbidServerResult = (FlyforbidServerResult) JsonParser.fromJson(t, FlyforbidServerResult.class);
                            if (flyforbidServerResult == null || flyforbidServerResult.release_limits == null) {
                                NFZLogUtil.savedLOGE("Update data from server fail!!! Result null");
                                if (callback != null) {
                                    callback.onFailed();
                                    return;
                                }
                                return;
                            }
                            boolean batchOpen = false;
                            try {
                                // The dji branch saves FlyForbidElement rows. It has no
                                // time-window rewrite and does not track updated_at.
                                mFinalDb.saveManyByWhereStart(new FlyForbidElement(), "area_id");
                                batchOpen = true;
                                for (FlyForbidElement flyForbidElement : flyforbidServerResult.release_limits) {
                                    checkAndStoreToDataBase(flyForbidElement);
                                }
                                batchOpen = false;
                                mFinalDb.saveManyEndByWhere();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                if (batchOpen) {
                                    try {
                                        mFinalDb.saveManyEndByWhere();
                                    } catch (Exception endException) {
                                        endException.printStackTrace();
                                    }
                                }
                                if (callback != null) {
                                    callback.onFailed();
                                }
                                return;
                            }
                            DJIFlyForbidController.getInstance().refreshDatabase();
                            if (flyforbidServerResult != null && flyforbidServerResult.release_limits != null) {
                                NFZLogUtil.savedLOGD("Update data from server saved done, size: " + flyforbidServerResult.release_limits.size());
                            }
                            if (callback != null) {
                                callback.onSuccess(DJIFlyForbidController.FlyforbidDataSourceType.DJI);
                            }
                        }
                        // Recorded only when the run reaches this point. Early returns on bad JSON
                        // or a failed batch keep the previous position, so handleDataUpdate keeps
                        // measuring from it.
                        mLastGetNetworkLat = lat;
                        mLastGetNetworkLng = lng;
                    }
                }).start();
            }

            public void onLoading(long l, long l2) {

            }

            public void onStart(boolean z) {

            }
        });
    }

    /**
     * Public entry for the non-airmap host; updateAirmapData passes true instead.
     */
    public void downloadDataFromServer(final double lat, final double lng, final FlyforbidDataDownloadCallback callback) {
       downloadDataFromServer(lat,lng,false,callback);
    }

    /**
     * Dont use this function!!!
     */
    @Deprecated
    public void getPolygonGeofenceAround(double lat, double lng, FlyforbidDataUpdateBaseCallback callback) {
        long currentTimeStamp = FlyforbidUtils.getCurTimeStamp(mContext);
    }

    @Deprecated
    public void getPolygonStaticData(final FlyforbidDataUpdateBaseCallback callback) {
        long currentTimeStamp = FlyforbidUtils.getCurTimeStamp(mContext);
        String key_polygon_static_database_version = PreferencesHelper.getString(mContext, "key_polygon_static_database_version", "0.0.0");
        long key_polygon_static_database_data_stamp = PreferencesHelper.getLong(mContext, "key_polygon_static_database_data_stamp", 0L);
    }

    /**
     * Does nothing without a network connection. Otherwise it sends message 9 when no position has
     * been fetched yet or the new position is at least FlyForbidProtocol.SEARCH_RADIUS metres from
     * the last one. Message 0 carrying the new position always follows.
     */
    public void handleDataUpdate(double lat, double lng) {
        if (DJINetWorkReceiver.isNetworkConnected(this.mContext)) {
            if (this.mLastGetNetworkLat == -1.0d && this.mLastGetNetworkLng == -1.0d) {
                this.mUpdateStateMachine.sendMessage(9);
            } else {
                float[] results = new float[1];
                // distanceBetween writes the distance in metres into results[0].
                Location.distanceBetween(this.mLastGetNetworkLat, this.mLastGetNetworkLng, lat, lng, results);
                if (results[0] >= FlyForbidProtocol.SEARCH_RADIUS) {
                    this.mUpdateStateMachine.sendMessage(9);
                }
            }
            this.mUpdateStateMachine.sendMessage(0, new DjiLatLng(lat, lng));
        }
    }

    /**
     * Requests data-source parameters for lat/lng. It signs account, lat, lng, the fixed country
     * "United States", "android", SDK version and timestamp with HMAC-SHA256 under ANDROID_KEY. A
     * response is accepted only if it is not marked expired, its signature matches a recomputed
     * one, and its status is 200. Every other outcome, including no network or unparsable JSON,
     * calls onFailed.
     */
    public void requestNfzParams(final double lat, final double lng, final FlyforbidDataUpdateBaseCallback callback) {
        if (NetworkHelper.isNetworkAvailable()) {
            String account = Utils.getUserEmail();
            String str = DJISDKManager.getInstance().getSDKVersion();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(account);
            stringBuilder.append(lat);
            stringBuilder.append(lng);
            stringBuilder.append("United Statesandroid");
            stringBuilder.append(str);
            final long timestamp = System.currentTimeMillis();
            stringBuilder.append(timestamp);
            String encodeStr = stringBuilder.toString();

            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("%saccount=%s&lat=%s&lng=%s&country=%s&os=%s&appVersion=%s&timestamp=%s&signature=%s");

            String  host = String.format(stringBuilder2.toString(), NO_FLY_ZONE_PARAMS, account, lat, lng, "United States", "android", str, timestamp, FlyZoneUtil.encryptHmacSha256(encodeStr, ANDROID_KEY))
                    .replace(' ', '+');

            FinalHttp requestDataWithUrl = V_AppUtils.getFinalHttp(this.mContext);

            NFZLogUtil.savedLOGD("*****Request NFZ params start, pos: " + lat + " " + lng);
            requestDataWithUrl.get(host, new AjaxCallBack<String>() {
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    NFZLogUtil.savedLOGE("Request NFZ param onFailure: " + strMsg + "\n" + errorNo + "\n" + t.getMessage());
                }

                    public void onSuccess(String t) {
                    final String str =  t;
                    DJINoFlyZoneParamsResult params = (DJINoFlyZoneParamsResult) JsonParser.fromJson(str, DJINoFlyZoneParamsResult.class);
                    if (params == null) {
                        NFZLogUtil.savedLOGE("Request NFZ params fail!!! Result null");
                        if (callback != null) {
                            callback.onFailed();
                            return;
                        }
                       return;
                    }
                    // The expired check ignores case, so "EXPIRED" fails too.
                    if (!StringHelper.isEmpty(params.mark) && params.mark.compareToIgnoreCase("expired") == 0) {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    } else if (params.signature != null && params.signature.compareTo(FlyZoneUtil.encryptHmacSha256(String.format("%d%d%s%s%s%s",
                            params.status, params.time, params.country, params.type, params.url_key, params.url), ANDROID_KEY)) == 0) {
                        StringBuilder stringBuilder;
                        if (params.status == 200) {
                            if (isFlyUnlimitForTestFly && params.country.equals("CN")) {
                                params.type = "airmap";
                            }
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("Request NFZ params onSuccess, data source: ");
                            stringBuilder.append(params.type);
                            stringBuilder.append(" country: ");
                            stringBuilder.append(params.country);
                            NFZLogUtil.savedLOGD(stringBuilder.toString());
                            // Edits build up in the shared editor and are written by the next
                            // commit.
                            editor.putString("key_fly_forbid_data_source", params.type);
                            editor.putLong("key_dji_server_time", params.time);

                            AIRMAP_API_KEY = params.url_key;
                            DJILog.d("NFZ", "Airmap API key updated");

                            // Read before this response rewrites the flag, so the fallback below
                            // depends on the earlier stored value. It defaults to true when
                            // nothing is stored.
                            boolean isGeoSupported = sharedPref.getBoolean(IS_GEO_SYSTEM_SUPPORTED, true);

                            // When the geo switch is off or the earlier flag is false, the stored
                            // source is forced to "dji". mDataSource below still takes
                            // params.type.
                            if (!GeoSwitchHelper.isEnabled() || !isGeoSupported) {
                                editor.putString("key_fly_forbid_data_source", "dji");
                                editor.commit();
                            }

                            // The flag and the posted OPENED or CLOSED event depend only on this
                            // response's type and the current switch. For example, type "dji" with
                            // the switch on stores false and posts CLOSED.
                            if (params.type.equals("airmap") && GeoSwitchHelper.isEnabled()) {
                                editor.putBoolean(IS_GEO_SYSTEM_SUPPORTED, true);
                                editor.commit();
                                EventBus.getDefault().post(DJIFlyForbidController.GeoStatusEvent.OPENED);

                            } else {
                                editor.putBoolean(IS_GEO_SYSTEM_SUPPORTED, false);
                                editor.commit();
                                EventBus.getDefault().post(DJIFlyForbidController.GeoStatusEvent.CLOSED);
                            }

                            editor.putLong("key_dji_server_time", params.time);
                            editor.commit();

                            // These fields feed the next signed download URL and decide which
                            // parser it uses.
                            mCountry = params.country;
                            mDataSource = params.type;
                            DJIFlyUnlimitManager.setAirmapAPIKey(params.url_key);
                            editor.putString(SP_KEY_AIRMAP_API_KEY, params.url_key);
                            editor.commit();
                            // A successful parameters request also counts as a fetch for the
                            // distance check in handleDataUpdate.
                            mLastGetNetworkLat = lat;
                            mLastGetNetworkLng = lng;
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailed();
                            }
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("Request NFZ param fail!!! Status wrong: ");
                            stringBuilder.append(params.status);
                            NFZLogUtil.savedLOGE(stringBuilder.toString());
                        }
                    } else {
                        NFZLogUtil.savedLOGE("Request NFZ params fail!!! Signature wrong");
                        if (callback != null) {
                            callback.onFailed();
                      }
                    }
                }

                public void onStart(boolean b) {

                }

                public void onLoading(long l, long l2) {

                }
            });
            return;
        }
        if (callback != null) {
            callback.onFailed();
        }
    }

    /**
     * Sets the last position to 0,0 rather than the -1 marker, so the next handleDataUpdate
     * measures distance from 0,0 and skips the first-fetch branch. It then signals the state
     * machine with message 9.
     */
    public void resetAllStates() {
        this.mLastGetNetworkLat = 0.0d;
        this.mLastGetNetworkLng = 0.0d;
        this.mUpdateStateMachine.sendMessage(9);
    }

    public void updateAirmapData(double lat, double lng, FlyforbidDataDownloadCallback callback) {
        this.downloadDataFromServer(lat, lng, true, callback);
    }
}
