/*
 * Requests unlocks of restricted flight areas from remote endpoints, checks the signed replies,
 * stores returned license data in the local database and sends licenses to the aircraft. One
 * shared instance, built by getInstance(Context), holds the application context, the preference
 * handles and the last fetched list of unlock areas. unlimitArea is the main entry point: it takes
 * the areas at the aircraft's current position and unlocks them either through handleLicenseUnlock
 * (ask the aircraft, then the local database, then the server) or through sdkUnlockFlyZones. The
 * two fetch methods rebuild local license tables and set a busy flag first, which their response
 * handlers clear again.
 */
package dji.internal.geofeature.flyforbid.flyunlimit;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.Base64;

import com.dji.api.R;
import com.dji.frame.util.JsonParser;
import com.dji.frame.util.StringUtils;
import com.dji.frame.util.V_AppUtils;

import dji.common.error.DJIError;
import dji.common.error.DJIGeoError;
import dji.common.util.CommonCallbacks;
import dji.internal.SerialNumberProvider;
import dji.internal.dispatch.SDKCallbackDispatcher;
import dji.internal.geo.sync.DatabaseAvailabilityCentralController;
import dji.internal.geofeature.flyforbid.Utils;
import dji.internal.geofeature.flyforbid.flyunlimit.interfaces.DJIGetUnlimitAreaCallback;
import dji.internal.geofeature.flyforbid.flyunlimit.interfaces.DJIUnlimitCallback;
import dji.internal.geofeature.flyforbid.flyunlimit.interfaces.GetUnlockListCallback;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.DJIFlyUnlimitArea;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.DJILicenseUnlockListResult;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.DJIUnlimitUnlockApplyResult;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.FlyfrbLicenseApplyResult;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.OfflineLicenseListResult;
import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.UnlockListItem;
import dji.internal.geofeature.flyforbid.interfaces.ApplyLicenseCallback;
import dji.internal.geofeature.flyforbid.interfaces.DJIApplyUnlockCallback;
import dji.internal.geofeature.flyforbid.jsonbean.UnlockDetailShowItem;
import dji.internal.logics.DJIWhiteListManager;
import dji.internal.logics.callbacks.SendLicenseCallback;
import dji.internal.logics.whitelist.licenses.WhitelistLicense;
import dji.internal.util.FlyZoneUtil;
import dji.log.DJILog;
import dji.midware.callback.ResultCallback;
import dji.midware.crypto.SignatureUtil;
import dji.midware.security.signature.SignatureHelper;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.UnlimitAreaRecordElement;
import dji.midware.data.forbid.db.FlyforbidDbManager;
import dji.midware.data.forbid.model.FlyForbidElement;
import dji.midware.data.forbid.model.FlyfrbLicenseGroupData;
import dji.midware.data.forbid.model.FlyfrbLicenseInfo;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.data.model.P3.DataADS_BGetLicenseId;
import dji.midware.data.model.P3.DataFlycGetPushRequestLimitUpdate;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.NetworkUtils;
import dji.midware.util.PreferencesHelper;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.thirdparty.afinal.FinalHttp;
import dji.thirdparty.afinal.http.AjaxCallBack;
import dji.thirdparty.afinal.http.AjaxParams;
import dji.thirdparty.gson.reflect.TypeToken;
import dji.thirdparty.v3.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton. Every network method builds a request signed with ANDROID_KEY and reports back
 * through the callback it was given, on whatever thread the HTTP library or worker thread delivers
 * on.
 */
public class DJIFlyUnlimitManager {

  private static final String TAG = "DJIFlyUnlimitManager";
  /**
   * Endpoint URLs are read from native code once, when the class loads.
   */
  private static final String UNLIMIT_LIST_URL = SDKRelativeJNI.native_getUnlimitListUrl();
  private static final String LINCENSE_UNLOCK_LIST_URL = SDKRelativeJNI.native_getLicenseUnlockList();
  private static final String FETCH_ALL_UNLOCK_LICENSE_URL = SDKRelativeJNI.native_getURLForFetchAllUnlockingLicense();
  private static final String GEO_UNLOCK_LICENSE_APPLY_URL = SDKRelativeJNI.native_getURLForGEOUnlockingLicense();
  private static final String MOBILE_UNLOCK_AREAS = SDKRelativeJNI.native_getURLForMobileUnlockAreas();
  private static final String SP_KEY_AIRMAP_API_KEY = "sp_key_airmap_api_key";
  /**
   * Static and mutable, so a value set through setAirmapAPIKey applies to the whole process, not
   * just one instance.
   */
  private static String airmapAPIKey = SDKRelativeJNI.native_getGeoAirmapApiKey();
  private static final String KEY_SUPPORT_AIRMAP_COUNTRY = "key_support_airmap_country";

  private static DJIFlyUnlimitManager instance = null; 
  /**
   * Shared key for both sides of the exchange: it signs outgoing parameters and is used to
   * recompute the signatures on server replies before they are accepted.
   */
  private String ANDROID_KEY = SDKRelativeJNI.native_getGeoAndroidKey();
  /**
   * Stays null until updateUnlimitList gets a non-empty reply; each successful update swaps in a
   * new list.
   */
  private List<DJIFlyUnlimitArea> flyUnlimitAreas = null;
  private Context context = null;
  /**
   * Last error code seen by the unlock paths: 17 when no area at the current position can be
   * removed, 400 when a reply's signature does not match.
   */
  private int  mErrorCode= 0;
  private SharedPreferences sharedPref;
  private SharedPreferences.Editor editor;

  /**
   * Returns null until getInstance(Context) has run at least once, so callers that can't guarantee
   * that must use the Context overload.
   */
  public static synchronized DJIFlyUnlimitManager getInstance() {
      return instance;
  }

  /**
   * Keeps the application context rather than the caller's, so the long-lived singleton does not
   * hold on to an Activity. The preferences come from the SDK manager's context.
   */
  private DJIFlyUnlimitManager(Context context) {
    new DJISDKCacheKey.Builder();
      this.context = context.getApplicationContext();
      this.sharedPref = PreferencesHelper.getPreferences(DJISDKManager.getInstance().getContext());
      this.editor = this.sharedPref.edit();
  }

  public static void setAirmapAPIKey(String key) {
      airmapAPIKey = key;
  }

  public static String getAirmapAPIKey() {
      return airmapAPIKey;
  }

  /**
   * Only drops the preference handles; the singleton and its area list stay in place and
   * getInstance still returns the same object.
   */
  public void destroy() {
      this.sharedPref = null;
      this.editor = null;
  }

  /**
   * The lock makes creation happen once even with concurrent callers; the context argument is used
   * only on that first call and ignored afterwards.
   */
  public static DJIFlyUnlimitManager getInstance(Context context) {
      synchronized (DJIFlyUnlimitManager.class) {
          if (instance == null) {
              instance = new DJIFlyUnlimitManager(context);
          }
      }
      return instance;
  }

  /**
   * Returns the field itself, so callers see and share the list from the last successful
   * updateUnlimitList, or null.
   */
  public List<DJIFlyUnlimitArea> getFlyUnlimitAreas() {
      return this.flyUnlimitAreas;
  }

  /**
   * Reports false when there is no list, the index is not below the list size, or there is no user
   * token. When the index is valid and that area's key is empty it also reports false. In every
   * other case the listener is not called.
   */
  public void refreshUnlimitAreaData(int index, DJIGetUnlimitAreaCallback listener) {
      String owner = Utils.getUserToken();
      if (this.flyUnlimitAreas != null && index < this.flyUnlimitAreas.size() && !StringUtils.isEmpty(owner)) {
          if (StringUtils.isEmpty(this.flyUnlimitAreas.get(index).key) && listener != null) {
              listener.onSuccess(false);
          }
      } else if (listener != null) {
          listener.onSuccess(false);
      }
  }

  public void applyLicenseFromServer(final List<FlyForbidElement> elements, double lat, double lng, final ApplyLicenseCallback callback) {
      if (!NetworkUtils.isNetworkAvailable()) {
          if (callback != null) {
              callback.onFailed(DJIError.NO_NETWORK.getDescription());
          }
          return;
      }
      // Area ids and names are each concatenated without a separator, so ids 12 and 34 become
      // "1234".
      String areaIds, names;
      if (elements == null) {
          areaIds = "8724";
          names = "baoana";
      } else {
          areaIds = "";
          names = "";
          for (FlyForbidElement tmp : elements) {
              areaIds = areaIds + tmp.area_id;
              names = names + tmp.name;
          }
      }
      String sn = SerialNumberProvider.getInstance().getSerialNumber();
      String token = Utils.getUserToken();
      String verion = DJISDKManager.getInstance().getSDKVersion();
      // Timestamp in whole seconds, unlike the millisecond timestamps used by sdkUnlockFlyZones
      // and getLicenseAreaList.
      String ts = (System.currentTimeMillis() / 1000) + "";
      int level = 0;
      // The signed string joins the values in a fixed order; changing the order, any value or the
      // literals changes the signature sent with the form.
      String sign = SignatureUtil.sign((lat + "") + (lng + "") + "airmap" + areaIds + sn + token + "android" + verion + names + 10 + ts, this.ANDROID_KEY);
      AjaxParams params = new AjaxParams();
      params.put("lat", lat + "");
      params.put("lng", lng + "");
      params.put("areas_type", "airmap");
      params.put("areas_id", areaIds);
      params.put("sn", sn);
      params.put("token", token);
      params.put("os", "android");
      params.put("app_version", verion);
      params.put("description", names);
      params.put("platform", "" + 1);
      params.put("level", "" + level);
      params.put("timestamp", ts);
      params.put("signature", sign);
      // Posted as form parameters; the reply is parsed on the HTTP library's callback.
      V_AppUtils.getFinalHttp(this.context).post(GEO_UNLOCK_LICENSE_APPLY_URL, params, new AjaxCallBack<String>() {
          public void onLoading(long fullsize, long remainsize) {
          }

          public void onSuccess(String result) {
              // A reply that can't be parsed gives null and is reported as the generic failure
              // text with the suffix "300". Status 0 is the only success, and it hands back the
              // apply id and the encoded license.
              FlyfrbLicenseApplyResult licenseApplyResult = (FlyfrbLicenseApplyResult) JsonParser.fromJson(result, FlyfrbLicenseApplyResult.class);
              if (licenseApplyResult == null) {
                  if (callback != null) {
                      callback.onFailed(DJIFlyUnlimitManager.this.context.getString(R.string.nfz_unlimit_fail_toast_txt) + "300");
                  }
              } else if (licenseApplyResult.status != 0) {
                  if (callback != null) {
                      callback.onFailed(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, licenseApplyResult.status));
                  }
              } else if (callback != null) {
                  callback.onSuccess(licenseApplyResult.unlock_apply_id, licenseApplyResult.license);
              }
          }

          public void onStart(boolean start) {
          }

          public void onFailure(Throwable arg0, int arg1, String arg2) {
              callback.onFailed(arg2);
          }
      });
  }

  /**
   * Unlocks the given area ids by a signed GET request. On a verified success the areas are
   * dropped from the local check result and a limit-update event is posted.
   */
  public void sdkUnlockFlyZones(@Size(min = 1) ArrayList<Integer> areaIds, @Nullable final CommonCallbacks.CompletionCallback callback) {
      if (!NetworkUtils.isNetworkAvailable()) {
          if (callback != null) {
              callback.onResult(DJIError.NO_NETWORK);
          }
          return;
      }
      // The elements are looked up before the request so the success handler can remove exactly
      // these areas later.
      final List<FlyForbidElement> elements = DJIFlyForbidController.getInstance().getFlyForbidElementsByIds(areaIds);
      final String email = Utils.getUserEmail();
      // Millisecond timestamp, formatted with the device locale; it goes into both the signature
      // and the time parameter.
      final String ts = String.format(Locale.getDefault(), "%d", new Object[]{Long.valueOf(System.currentTimeMillis())});
      final String token = Utils.getUserToken();
      final String version = DJISDKManager.getInstance().getSDKVersion();
      String areas_id = "";
      // Joins the ids with trailing commas, for example [3, 7] gives "3,7," and the trim below
      // leaves "3,7"; an empty list stays "".
      for (Integer id : areaIds) {
          areas_id = areas_id + id + ",";
      }
      if (areas_id.length() > 0) {
          areas_id = areas_id.substring(0, areas_id.length() - 1);
      }
      DJIFlyForbidController.getInstance();
      final String areas_type = DJIFlyForbidController.getDataSource(context);
      // Position comes from the latest OSD push, not from the caller.
      final double lat = DataOsdGetPushCommon.getInstance().getLatitude();
      final double lng = DataOsdGetPushCommon.getInstance().getLongitude();
      // The serial number is part of the signature and the URL, so the request is refused with a
      // serial-number error before anything is sent.
      if (SerialNumberProvider.getInstance().getSerialNumber() == null) {
          SDKCallbackDispatcher.dispatchError(callback, DJIGeoError.FLIGHT_CONTROLLER_SERIAL_NUMBER_IS_NOT_READY);
          return;
      }
      final String sn = SerialNumberProvider.getInstance().getSerialNumber();
      // HMAC-SHA256 over the same values, in the same order, that go into the URL, with "unknown"
      // for country and city.
      final String signature = FlyZoneUtil.encryptHmacSha256(email + lat + lng + "unknown" + "unknown" + areas_type + areas_id + ts + token + "android" + version + sn, this.ANDROID_KEY);
      // Parameters are appended with '&' straight after the base URL, and the values are not
      // URL-encoded.
      String url = String.format("%s&account=%s&lat=%s&lng=%s&country=%s&city=%s&areas_type=%s&areas_id=%s&time=%s&token=%s&os=%s&appVersion=%s&sn=%s&signature=%s", new Object[]{MOBILE_UNLOCK_AREAS, email, Double.valueOf(lat), Double.valueOf(lng), "unknown", "unknown", areas_type, areas_id, ts, token, "android", version, sn, signature});
      FinalHttp finalHttp = V_AppUtils.getFinalHttp(this.context);
      // the request URL carries the user token, so only the area ids are logged
      NFZLogUtil.LOGD("MOBILE_UNLOCK_AREAS request areas_id=" + areas_id);
      finalHttp.get(url, new AjaxCallBack<String>() {
          public void onLoading(long fullsize, long remainsize) {
          }

          public void onSuccess(String result) {
              NFZLogUtil.LOGD("MOBILE_UNLOCK_AREAS onSuccess");
              DJIUnlimitUnlockApplyResult response = (DJIUnlimitUnlockApplyResult) JsonParser.fromJson(result, DJIUnlimitUnlockApplyResult.class);
              if (response == null) {
                  if (callback != null) {
                  }
              } else if (response.signature != null && response.signature.compareTo(FlyZoneUtil.encryptHmacSha256(String.format("%d%d%s%s%s", new Object[]{Long.valueOf(response.status), Long.valueOf(response.time), response.areas_type, response.areas_id, response.unlock_apply_id}), DJIFlyUnlimitManager.this.ANDROID_KEY)) == 0) {
                  // Success needs status 200 and an apply id above 1; parseInt throws on a
                  // non-numeric id.
                  if (response.status == 200 && Integer.parseInt(response.unlock_apply_id) > 1) {
                      // The local removal and the event post run on a new thread, so the
                      // callback's null result arrives on that thread rather than the HTTP
                      // callback thread.
                      new Thread(new Runnable() {
                          public void run() {
                              DJIFlyForbidController.getInstance().removeArrayFromCheckResult(elements, email, sn);
                              EventBus.getDefault().post(DataFlycGetPushRequestLimitUpdate.getInstance());
                              if (callback != null) {
                                  callback.onResult(null);
                              }
                          }
                      }).start();
                  } else if (callback != null) {
                      // A verified reply that is not a success is mapped to the "no unlocked
                      // record on the server" error.
                      callback.onResult(DJIGeoError.COULD_NOT_FIND_UNLOCKED_RECORD_IN_THE_SERVER);
                  }
              } else if (callback != null) {
              }
          }

          public void onStart(boolean start) {
          }

          public void onFailure(Throwable arg0, int arg1, String arg2) {
              if (callback != null) {
              }
          }
      });
  }

  /**
   * The areaIds argument and the completion callback are used only by the non-license path; the
   * license path reports through unlimitCallback.
   */
  public void unlimitArea(@Size(min = 1) ArrayList<Integer> areaIds, @Nullable final CommonCallbacks.CompletionCallback callback, final DJIUnlimitCallback unlimitCallback) {
      DataOsdGetPushCommon droneController = DataOsdGetPushCommon.getInstance();
      double lat = droneController.getLatitude();
      double lng = droneController.getLongitude();
      // The areas to unlock come from the current aircraft position, not from areaIds.
      List<FlyForbidElement> targetElements = DJIFlyForbidController.getInstance().removeItemFromCheckResult(lat, lng);
      if (targetElements.isEmpty()) {
          // Nothing removable at this position: records code 17 and reports the generic failure
          // text with suffix "301".
          this.mErrorCode = 17;
          DJILog.d(TAG, "CAN NOT UNLIMIT!");
          if (unlimitCallback != null) {
              unlimitCallback.onFailed(this.context.getString(R.string.nfz_unlimit_fail_toast_txt) + "301");
          }
      } else if (DJIFlyForbidController.getInstance(this.context).useLicenseUnlock()) {
          handleLicenseUnlock(lat, lng, targetElements, new DJIApplyUnlockCallback() {
              public void onFailed(String error) {
                  unlimitCallback.onFailed(error);
              }

              public void onSuccess(int licence_id) {
                  WhitelistLicense license = new WhitelistLicense();
                  license.setLicenseId(licence_id);
                  DJIWhiteListManager.getInstance().setLicenseEnabled(license, true, new CommonCallbacks.CompletionCallback() {
                      public void onResult(DJIError djiError) {
                          if (djiError == null) {
                              unlimitCallback.onSuccess();
                          } else {
                              unlimitCallback.onFailed(djiError.toString());
                          }
                      }
                  });
              }
          });
      } else {
          // Without license unlocking, the ids go to the server directly and the result comes back
          // through the completion callback.
          sdkUnlockFlyZones(areaIds, callback);
      }
  }


  /**
   * Picks which server list fetchFlyfrbUnlockDataFromServer downloads.
   */
  public enum OfflineUnlockDataType {
    LICENSE_UNLOCK,
    OLD_GEO_UNLOCK
  }

  /**
   * Same signed GET as sdkUnlockFlyZones but built from elements, signed with SignatureUtil, and
   * checked against a SignatureUtil signature of the reply.
   */
  private void unlimitAreaApply(final List<FlyForbidElement> elements, double lat, double lng, final DJIUnlimitCallback callback) {
      if (!NetworkUtils.isNetworkAvailable()) {
          if (callback != null) {
              callback.onFailed(DJIError.NO_NETWORK.getDescription());
          }
          return;
      }
      final String email = Utils.getUserEmail();
      final String ts = String.format(Locale.getDefault(), "%d", new Object[]{Long.valueOf(System.currentTimeMillis())});
      final String token = Utils.getUserToken();
      final String version = DJISDKManager.getInstance().getSDKVersion();
      String areas_id = "";
      for (FlyForbidElement nfzResponseElement : elements) {
          areas_id = areas_id + nfzResponseElement.area_id + ",";
      }
      // Drops the trailing comma added by the loop; the elements list has to be non-empty here.
      areas_id = areas_id.substring(0, areas_id.length() - 1);
      final String areas_type = DJIFlyForbidController.getDataSource(this.context);
      final String sn = SerialNumberProvider.getInstance().getSerialNumber();
      final String signature = SignatureUtil.sign(email + lat + lng + "unknown" + "unknown" + areas_type + areas_id + ts + token + "android" + version + sn, this.ANDROID_KEY);
      String url = String.format("%s&account=%s&lat=%s&lng=%s&country=%s&city=%s&areas_type=%s&areas_id=%s&time=%s&token=%s&os=%s&appVersion=%s&sn=%s&signature=%s", MOBILE_UNLOCK_AREAS, email, Double.valueOf(lat), Double.valueOf(lng), "unknown", "unknown", areas_type, areas_id, ts, token, "android", version, sn, signature);
      FinalHttp finalHttp = V_AppUtils.getFinalHttp(this.context);
      // the request URL carries the user token, so only the area ids are logged
      NFZLogUtil.LOGD("MOBILE_UNLOCK_AREAS request areas_id=" + areas_id);
      finalHttp.get(url, new AjaxCallBack<String>() {
          public void onLoading(long fullsize, long remainsize) {
          }

          public void onSuccess(String result) {
              NFZLogUtil.LOGD("MOBILE_UNLOCK_AREAS onSuccess");
              DJIUnlimitUnlockApplyResult applyResult = (DJIUnlimitUnlockApplyResult) JsonParser.fromJson(result, DJIUnlimitUnlockApplyResult.class);
              if (applyResult == null) {
                  if (callback != null) {
                      callback.onFailed(DJIFlyUnlimitManager.this.context.getString(R.string.nfz_unlimit_fail_toast_txt) + "300");
                  }
              } else if (applyResult.signature != null && applyResult.signature.compareTo(SignatureUtil.sign(String.format("%d%d%s%s%s", new Object[]{Long.valueOf(applyResult.status), Long.valueOf(applyResult.time), applyResult.areas_type, applyResult.areas_id, applyResult.unlock_apply_id}), DJIFlyUnlimitManager.this.ANDROID_KEY)) == 0) {
                  if (applyResult.status == 200 && Integer.parseInt(applyResult.unlock_apply_id) > 1) {
                      new Thread(new Runnable() {
                          public void run() {
                              // Removal is keyed by user id here, while sdkUnlockFlyZones passes
                              // the email.
                              DJIFlyForbidController.getInstance().removeArrayFromCheckResult(elements, Utils.getUserId(), SerialNumberProvider.getInstance().getSerialNumber());
                              EventBus.getDefault().post(DataFlycGetPushRequestLimitUpdate.getInstance());
                              if (callback != null) {
                                  callback.onSuccess();
                              }
                          }
                      }).start();
                  } else if (callback != null) {
                      callback.onFailed(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, (int) applyResult.status));
                  }
              } else {
                  // A missing or mismatched reply signature is reported as server error 400.
                  DJIFlyUnlimitManager.this.mErrorCode = 400;
                  if (callback != null) {
                      callback.onFailed(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, 400));
                  }
              }
          }

          public void onStart(boolean start) {
          }

          public void onFailure(Throwable arg0, int arg1, String arg2) {
              if (callback != null) {
                  callback.onFailed(arg2);
              }
          }
      });
  }

  /**
   * Gets a license for the areas in three steps and calls back with its id. First it asks the
   * aircraft; failing that it looks for a valid stored license; failing that it applies on the
   * server. In the last two steps the license bytes are sent to the aircraft before success is
   * reported.
   */
  public void handleLicenseUnlock(final double lat, final double lng, final List<FlyForbidElement> canRemoveArea, final DJIApplyUnlockCallback callback) {
      final List<Integer> areaIds = new ArrayList<>();
      for (FlyForbidElement element : canRemoveArea) {
          areaIds.add(Integer.valueOf(element.area_id));
      }
      // Aircraft query; result 0 means the aircraft already holds a license for these ids, and its
      // id is returned without any network or database work.
      DataADS_BGetLicenseId.getInstance().setAreaIds(areaIds).start(new ResultCallback() {
          public void onSuccess(Object o) {
              DataADS_BGetLicenseId dataADS_BGetLicenseId = (DataADS_BGetLicenseId) o;
              if (dataADS_BGetLicenseId.getResult() == 0) {
                  callback.onSuccess(dataADS_BGetLicenseId.getLicenseId());
              } else {
                  // the aircraft has no license for these areas: use a stored one or apply for a new one
                  String userId = Utils.getUserId();
                  String sn = SerialNumberProvider.getInstance().getSerialNumber();
                  // -1 means no stored license for this user and serial number that is valid now
                  // and covers every requested id.
                  final int license_id = DJIFlyUnlimitManager.this.isLocalExistCurGeoLicense(userId, sn, areaIds);
                  if (license_id != -1) {
                      // The bytes sent are the latest stored group for this user and serial
                      // number; they are not matched to license_id. With none stored, the failure
                      // text carries suffix "303".
                      byte[] localMatchLicense = DJIFlyUnlimitManager.this.getLocalMatchLicense(userId, sn);
                      if (localMatchLicense == null) {
                          callback.onFailed(DJIFlyUnlimitManager.this.context.getString(R.string.nfz_unlimit_fail_toast_txt) + "303");
                      } else {
                          DJIWhiteListManager.getInstance().sendEncryptedLicenseToAircraft(localMatchLicense, new SendLicenseCallback() {
                              public void onFail(DJIError error) {
                                  callback.onFailed(error.toString());
                              }

                              public void onProgressChange(int i) {
                              }

                              public void onSucceed() {
                                  callback.onSuccess(license_id);
                              }
                          });
                      }
                  } else {
                      DJIFlyUnlimitManager.this.applyLicenseFromServer(canRemoveArea, lat, lng, new ApplyLicenseCallback() {
                          public void onFailed(String error) {
                              callback.onFailed(error);
                          }

                          public void onSuccess(final int applyid, String licence) {
                              // Flag 2 is Base64.NO_WRAP, which matches the unwrapped encoding the
                              // server reply is decoded with here.
                              byte[] encryptLicenceData = Base64.decode(licence, 2);
                              DJIWhiteListManager.getInstance().sendEncryptedLicenseToAircraft(encryptLicenceData, new SendLicenseCallback() {
                                  public void onFail(DJIError error) {
                                      callback.onFailed(error.toString());
                                  }

                                  public void onProgressChange(int i) {
                                  }

                                  public void onSucceed() {
                                      callback.onSuccess(applyid);
                                  }
                              });
                          }
                      });
                  }
              }
          }

          public void onFailure(Ccode ccode) {
              callback.onFailed(ccode.toString());
          }
      });
  }

  /**
   * Walks the stored license rows from the end and returns the first one for this user and serial
   * number whose window contains the current time and which covers the ids. For example, with
   * start_at 100, end_at 200 and a current time of 250 the row is skipped. Rows are removed only
   * from the in-memory list, never from the database.
   */
  private int isLocalExistCurGeoLicense(String user_id, String fc_sn, List<Integer> geoAreaId) {
      List<FlyfrbLicenseInfo> list = DJIFlyForbidController.getInstance(this.context).getDb().findAll(FlyfrbLicenseInfo.class);
      if (list == null || list.isEmpty()) {
          return -1;
      }
      // Going backwards keeps list.remove(index) from shifting entries that have not been visited
      // yet.
      for (int index = list.size() - 1; index >= 0; index--) {
          FlyfrbLicenseInfo item = (FlyfrbLicenseInfo) list.get(index);
          if (!item.user_id.equals(user_id) || !item.fc_sn.equals(fc_sn)) {
              list.remove(index);
          } else {
              long curTimeStamp = FlyforbidUtils.getCurTimeStamp(this.context);
              // start_at and end_at are stored as numeric strings; parseLong throws if one is not
              // numeric.
              if (curTimeStamp < Long.parseLong(item.start_at) || curTimeStamp > Long.parseLong(item.end_at)) {
                  list.remove(index);
              } else if (item.containsGeoAreaIds(geoAreaId)) {
                  return item.license_id;
              }
          }
      }
      return -1;
  }

  /**
   * Returns the stored group data for the user and serial number, checking the newest row first
   * and Base64-decoding it, or null when none matches.
   */
  private byte[] getLocalMatchLicense(String user_id, String fc_sn) {
      List<FlyfrbLicenseGroupData> list = DJIFlyForbidController.getInstance(this.context).getDb().findAll(FlyfrbLicenseGroupData.class);
      if (list == null || list.isEmpty()) {
          return null;
      }
      for (int index = list.size() - 1; index >= 0; index--) {
          FlyfrbLicenseGroupData item = (FlyfrbLicenseGroupData) list.get(index);
          if (item.user_id.equals(user_id) && item.fc_sn.equals(fc_sn)) {
              return Base64.decode(item.data, 2);
          }
      }
      return null;
  }

    /**
     * On success, replaces flyUnlimitAreas and reports true. It reports false for no network, an
     * empty token, an empty reply or an HTTP failure. When the user is not verified it returns
     * without calling the listener.
     */
    public void updateUnlimitList(final DJIGetUnlimitAreaCallback listener) {
      if (!NetworkUtils.isNetworkAvailable()) {
          if (listener != null) {
              listener.onSuccess(false);
          }
          return;
      }
      if (Utils.isVerified()) {
          String owner = Utils.getUserToken();
          if (StringUtils.isEmpty(owner)) {
              if (listener != null) {
                  listener.onSuccess(false);
              }

              return;
          }
          // The token goes in the query string without URL encoding.
          V_AppUtils.getFinalHttp(this.context).get(String.format("%s?token=%s", new Object[]{UNLIMIT_LIST_URL, owner}), new AjaxCallBack<String>() {
              public void onLoading(long fullsize, long remainsize) {
              }

              public void onSuccess(String result) {
                  if (StringUtils.isEmpty(result)) {
                      if (listener != null) {
                          listener.onSuccess(false);
                      }
                  } else {
                      DJIFlyUnlimitManager.this.flyUnlimitAreas = (List) JsonParser.fromJsonByType(result, new TypeToken<List<DJIFlyUnlimitArea>>() {
                      });
                      if (listener != null) {
                          listener.onSuccess(true);
                      }

                  }
              }

              public void onStart(boolean start) {
              }

              public void onFailure(Throwable arg0, int arg1, String arg2) {
                  if (listener != null) {
                      listener.onSuccess(false);
                  }
              }
          });
          return;
      }
      return;
  }

  public void fetchUnlockLicenseFromServer(final GetUnlockListCallback callback) {
      if (!NetworkUtils.isNetworkAvailable()) {
          if (callback != null) {
              callback.onFailure(DJIError.NO_NETWORK.getDescription());
          }
          return;
      }
      // startUpdateLicense acts as a busy flag: when it refuses, the method returns without
      // calling back, and every later exit clears the flag.
      boolean startUpdate = DJIFlyForbidController.getInstance().startUpdateLicense();
      if (!startUpdate) {
          return;
      }
      // Not logged in: the flag is released and the caller gets no callback.
      if (!Utils.isVerified()) {
          DJIFlyForbidController.getInstance().stopUpdatingLicense();
          NFZLogUtil.LOGD("getLicenseAreaList app not log");
          return;
      }
      String token = Utils.getUserEmail();
      int page_no = 1;
      int page_size = 30;
      String ts = (System.currentTimeMillis() / 1000) + "";
      String os = "android";
      String appVersion = DJISDKManager.getInstance().getSDKVersion();
      // The signature covers the same values as the form parameters, followed by a numeric
      // literal; keep both in step if the paging changes.
      String signature = SignatureUtil.sign(token + os + appVersion + ts + 130, this.ANDROID_KEY);
      AjaxParams params = new AjaxParams();
      params.put("token", token);
      params.put("os", os);
      params.put("app_version", appVersion);
      params.put("timestamp", ts);
      params.put("page_no", page_no + "");
      params.put("page_size", page_size + "");
      params.put("signature", signature);
      V_AppUtils.getFinalHttp(this.context).post(FETCH_ALL_UNLOCK_LICENSE_URL, params, new AjaxCallBack<String>() {
          public void onLoading(long fullsize, long remainsize) {
          }

          public void onSuccess(String result) {
              OfflineLicenseListResult res = (OfflineLicenseListResult) JsonParser.fromJson(result, OfflineLicenseListResult.class);
              if (res == null) {
                  NFZLogUtil.LOGD("fetchUnlockLicenseFromServer ret null");
                  DJIFlyForbidController.getInstance().stopUpdatingLicense();
                  if (callback != null) {
                      callback.onFailure(DJIFlyUnlimitManager.this.context.getString(R.string.nfz_unlimit_fail_toast_txt) + "300");
                  }
              } else if (res.status != 0) {
                  DJIFlyForbidController.getInstance().stopUpdatingLicense();
                  if (callback != null) {
                      callback.onFailure(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, res.status));
                  }
              } else {
                  // Builds one group row per license returned, holding the encoded license for
                  // isLocalExistCurGeoLicense's companion lookup, plus one info row for each
                  // description that is not disabled. Each row is tagged with the current user id
                  // and the license's serial number so later lookups can filter on them.
                  List<FlyfrbLicenseGroupData> groupDatas = new ArrayList<>();
                  List<FlyfrbLicenseInfo> licenceInfos = new ArrayList<>();
                  for (OfflineLicenseListResult.LicensesData temp : res.result) {
                      FlyfrbLicenseGroupData licenceData = new FlyfrbLicenseGroupData();
                      licenceData.user_id = Utils.getUserId();
                      licenceData.fc_sn = temp.sn;
                      licenceData.data = temp.license;
                      groupDatas.add(licenceData);
                      for (FlyfrbLicenseInfo b : temp.description) {
                          if (!b.disable) {
                              b.fc_sn = temp.sn;
                              b.user_id = Utils.getUserId();
                              licenceInfos.add(b);
                          }
                      }
                  }
                  FlyforbidDbManager dbManager = FlyforbidDbManager.getInstance();
                  // Each table is cleared and then refilled, so the stored data always matches the
                  // last successful fetch. Between the delete and the save a table is briefly
                  // empty.
                  dbManager.deleteAll(FlyfrbLicenseGroupData.class);
                  dbManager.saveManyTransaction(groupDatas);
                  dbManager.deleteAll(FlyfrbLicenseInfo.class);
                  dbManager.saveManyTransaction(licenceInfos);
                  DJIFlyForbidController.getInstance().stopUpdatingLicense();

                  if (callback != null) {
                      // The callback gets display items built from the same info rows that were
                      // just saved.
                      callback.onSuccess(UnlockDetailShowItem.convertFromFlyfrbLicenseInfo(licenceInfos));
                  }
              }
          }

          public void onStart(boolean start) {
          }

          public void onFailure(Throwable arg0, int arg1, String arg2) {
              DJIFlyForbidController.getInstance().stopUpdatingLicense();
              if (callback != null) {
                  callback.onFailure(arg2);
              }

          }
      });
  }

  /**
   * Any other data type does nothing and never calls back.
   */
  public void fetchFlyfrbUnlockDataFromServer(final OfflineUnlockDataType dataType, final GetUnlockListCallback callback) {
      if (dataType == OfflineUnlockDataType.LICENSE_UNLOCK) {
          fetchUnlockLicenseFromServer(callback);
      } else if (dataType == OfflineUnlockDataType.OLD_GEO_UNLOCK) {
          getLicenseAreaList(callback);
      }
  }

  /**
   * Downloads the older per-area unlock records, checks them with HMAC, saves one record per area
   * id and replaces the stored unlock list. When the user is not verified it returns without a
   * callback; when another update is running it fails with COMMON_SYSTEM_BUSY.
   */
  public void getLicenseAreaList(final GetUnlockListCallback callback) {
      if (!NetworkUtils.isNetworkAvailable()) {
          if (callback != null) {
              callback.onFailure(DJIError.NO_NETWORK.getDescription());
          }
      } else if (!Utils.isVerified()) {
          NFZLogUtil.LOGD("getLicenseAreaList app not log");
      } else if (!DatabaseAvailabilityCentralController.getInstance().startUpdatingUnlockedFlyZone()) {
          if (callback != null) {
              callback.onFailure(DJIError.COMMON_SYSTEM_BUSY.getDescription());
          }
      } else {
          String token = Utils.getUserEmail();
          String auth = Utils.getUserToken();
          long ts = System.currentTimeMillis();
          String appVersion = DJISDKManager.getInstance().getSDKVersion();
          // The signature joins the values in a fixed order with the version string; ts is in
          // milliseconds.
          String signature = SignatureHelper.sign(token + "130" + ts + auth + "android" + appVersion + "1.1", this.ANDROID_KEY);
          AjaxParams params = new AjaxParams();
          params.put("account", token);
          params.put("page", "" + 1);
          params.put("size", "" + 30);
          params.put("time", ts + "");
          params.put("token", auth);
          params.put("os", "android");
          params.put("appVersion", appVersion);
          params.put("version", "1.1");
          params.put("signature", signature);
          V_AppUtils.getFinalHttp(this.context).post(LINCENSE_UNLOCK_LIST_URL, params, new AjaxCallBack<String>() {
              public void onLoading(long fullsize, long remainsize) {
              }

              public void onSuccess(String result) {
                  DJILicenseUnlockListResult response = (DJILicenseUnlockListResult) JsonParser.fromJson(result, DJILicenseUnlockListResult.class);
                  NFZLogUtil.LOGD("getLicenseAreaList onSuccess");
                  if (response == null) {
                      NFZLogUtil.LOGD("getLicenseAreaList result null");
                      if (callback != null) {
                          callback.onFailure(DJIFlyUnlimitManager.this.context.getString(R.string.nfz_unlimit_fail_toast_txt) + "300");
                      }
                      DatabaseAvailabilityCentralController.getInstance().stopUpdatingUnlockedFlyZone();
                  } else if (response.signature != null && response.signature.equals(FlyZoneUtil.encryptHmacSha256("" + response.status + response.time, DJIFlyUnlimitManager.this.ANDROID_KEY))) {
                      // Status 200 with at least one entry is needed to go on; otherwise the
                      // mapped error is reported and the busy flag cleared before returning.
                      if (response.status != 200 || response.data.isEmpty()) {
                          if (callback != null) {
                              callback.onFailure(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, response.status));
                          }
                          DatabaseAvailabilityCentralController.getInstance().stopUpdatingUnlockedFlyZone();
                          NFZLogUtil.LOGD("getLicenseAreaList result status or data wrong");
                          return;
                      }
                      NFZLogUtil.LOGD("getLicenseAreaList result status == 200");
                      FlyforbidDbManager db = FlyforbidDbManager.getInstance();
                      List<UnlockListItem> list = new ArrayList<>();
                      for (DJILicenseUnlockListResult.ListData item : response.data) {
                          // Entries whose disable field is "1" are skipped without a signature
                          // check.
                          if (!item.disable.equals("1")) {
                              // Each entry carries its own HMAC over all of its fields in this
                              // order; on a mismatch the entry is not saved, a 400 failure is
                              // reported, and the loop goes on with the next entry.
                              if (!FlyZoneUtil.encryptHmacSha256(item.id + item.account + item.begin_at + item.end_at + item.country + item.city + item.areas_type + item.areas_id + item.location + item.places + item.type + item.sn + item.timezone + item.disable + item.status + item.begin_time + item.end_time + item.os, DJIFlyUnlimitManager.this.ANDROID_KEY).equals(item.signature)) {
                                  NFZLogUtil.LOGD("getLicenseAreaList id: " + item.id + " signature is wrong.");
                                  if (callback != null) {
                                      callback.onFailure(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, 400));
                                  }
                              } else {
                                  // One record per id in the comma-separated list, so "5,9" yields
                                  // two records; Integer.valueOf throws on an id that is not
                                  // numeric.
                                  for (String areaId : item.areas_id.split(",")) {
                                      UnlimitAreaRecordElement nfzResponseElement = new UnlimitAreaRecordElement(Integer.valueOf(areaId).intValue(), item.begin_time, item.end_time, item.sn, Utils.getUserEmail(), true);
                                      // Any existing record for the same area is deleted first, so
                                      // each area keeps only the latest record.
                                      if (db.findAllByWhere(UnlimitAreaRecordElement.class, "area_id=" + nfzResponseElement.area_id).size() > 0) {
                                          db.deleteByWhere(UnlimitAreaRecordElement.class, "area_id=" + nfzResponseElement.area_id);
                                      }
                                      db.save(nfzResponseElement);
                                      // Checks only against the last item added, so repeats next
                                      // to each other collapse ("5,5" gives one item) but "5,9,5"
                                      // still gives three.
                                      if (list.size() == 0 || list.get(list.size() - 1).id != nfzResponseElement.area_id) {
                                          list.add(new UnlockListItem(nfzResponseElement.area_id, "", item.location, item.begin_at, item.end_at, item.status, item.areas_type, item.os, item.sn));
                                      }
                                  }
                              }
                          }
                      }
                      // The whole stored list is replaced by this fetch's items, even when the
                      // list is empty because every entry was disabled or failed its check.
                      db.deleteAll(UnlockListItem.class);
                      db.saveManyTransaction(list);
                      if (callback != null) {
                          callback.onSuccess(UnlockDetailShowItem.convertFromUnlockListItem(list));
                      }
                      DatabaseAvailabilityCentralController.getInstance().stopUpdatingUnlockedFlyZone();
                  } else {
                      NFZLogUtil.LOGD("getLicenseAreaList result signature wrong");
                      if (callback != null) {
                          callback.onFailure(DJIFUErrorCode.getServerErrorPrompt(DJIFlyUnlimitManager.this.context, 400));
                      }
                      DatabaseAvailabilityCentralController.getInstance().stopUpdatingUnlockedFlyZone();
                  }
              }

              public void onStart(boolean start) {
              }

              // On a network failure the caller gets the library's message, and the busy flag is
              // cleared so a later call can start again.
              public void onFailure(Throwable arg0, int arg1, String arg2) {
                  if (callback != null) {
                      callback.onFailure(arg2);
                  }
                  DatabaseAvailabilityCentralController.getInstance().stopUpdatingUnlockedFlyZone();
                  NFZLogUtil.LOGD("getLicenseAreaList onFailure: " + arg0);
              }
          });
      }
  }
}
