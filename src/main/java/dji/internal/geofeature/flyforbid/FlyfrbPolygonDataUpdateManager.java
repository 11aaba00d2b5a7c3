/*
 * Keeps the local store of polygon TFR records current and uploads them to the connected device.
 * Positions come in through handleDataUpdate, which feeds an update state machine that the
 * constructor creates and starts; network reconnects and resetAllStates send that machine
 * MSG_RECOVER. fetchPolygonTfrs downloads the areas around a position with a signed request and
 * replaces the stored records. uploadRemoteData sends the stored blob to the device in 80-byte
 * blocks and finishes with a verify request. compareUuid reports through its callback whether the
 * device's uuid differs from the stored one.
 */
package dji.internal.geofeature.flyforbid;

import android.content.Context;
import android.util.Base64;

import com.dji.frame.util.JsonParser;

import dji.gs.models.DjiLatLng;
import dji.internal.geofeature.flyforbid.interfaces.FlyforbidDataUpdateBaseCallback;
import dji.internal.geofeature.flyforbid.interfaces.PolygonUpdateCmpUuidCallback;
import dji.midware.callback.RequestCallback;
import dji.midware.broadcastReceivers.DJINetWorkReceiver;
import dji.midware.crypto.SignatureUtil;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.FlyForbidProtocol;
import dji.midware.data.forbid.db.FlyfrbPolygonMainDbManager;
import dji.midware.data.forbid.model.PolygonTfrArea;
import dji.midware.data.forbid.model.PolygonTfrRemoteData;
import dji.midware.data.forbid.model.PolygonTfrServerModel;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.data.model.P3.FcVersionPush;
import dji.midware.data.model.P3.RemoteDataRequest;
import dji.midware.natives.SDKRelativeJNI;
import dji.thirdparty.afinal.FinalHttp;
import dji.thirdparty.afinal.http.AjaxCallBack;
import dji.thirdparty.afinal.http.AjaxParams;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.util.List;

public class FlyfrbPolygonDataUpdateManager {

    private static final String STATE_MACHINE_NAME = "FlyfrbPolygonDataUpdateManager";
    /**
     * The endpoint and the signing key are read from native code once, when the class loads.
     */
    private static final String FETCH_POLYGON_TFRS_AROUND_URL = SDKRelativeJNI.native_get1860PolygonTFRURL();
    private static final String TEST_FETCH_POLYGON_TFRS_AROUND_URL = SDKRelativeJNI.native_getTest1860PolygonTFRURL();
    private static final String KEY_FRB_DATA_UPGRADE = SDKRelativeJNI.native_get1860TFRUpgradeKey();
    /**
     * Static, so shared by all instances. It stays true until a fetch stores data, and while it is
     * true needUpdateDynamicData always answers true.
     */
    private static boolean isFirstStartNeedCheckUpdate = true;

    private FlyfrbPolygonUpdateStateMachine mUpdateStateMachine;

    private FlyfrbPolygonMainDbManager mMainDbManager;

    private Context mContext;

    /**
     * Position of the last stored fetch. The constructor seeds it from the database, and
     * needUpdateDynamicData compares against it.
     */
    private DjiLatLng mLastUpdatePos = new DjiLatLng(0,0);
    /**
     * Position and time of the last successful check, set through setLastCheckFlag and passed to
     * FlyfrbUpdateUtil.needCheckDataUpdate.
     */
    private DjiLatLng mLastCheckPos = new DjiLatLng(0,0);
    private long mLastSuccessTime = 0;
    /**
     * Latest position from handleDataUpdate, read when the network reconnects.
     */
    private DjiLatLng mCurProcessPos = new DjiLatLng(0,0);

    public FlyfrbPolygonDataUpdateManager(Context context) {
        // Keeps the application context so the manager does not hold on to a shorter-lived one.
        this.mContext = context.getApplicationContext();
        this.mMainDbManager = FlyfrbPolygonMainDbManager.getInstance();
        // Only the first record is read, because fetchPolygonTfrs clears the table and then saves
        // a single remote-data record.
        List<PolygonTfrRemoteData> list = mMainDbManager.findAll(PolygonTfrRemoteData.class);
        if (list != null && list.size() > 0) {
            this.mLastUpdatePos.latitude = list.get(0).lat;
            this.mLastUpdatePos.longitude = list.get(0).lng;
        }
        // The machine is started before the manager registers for events, so a reconnect event can
        // already send it MSG_RECOVER.
        this.mUpdateStateMachine = new FlyfrbPolygonUpdateStateMachine(STATE_MACHINE_NAME,this);
        mUpdateStateMachine.start();
        EventBus.getDefault().register(this);
    }

    public void compareUuid(final PolygonUpdateCmpUuidCallback callback){
        FcVersionPush instance = FcVersionPush.getInstance();
        List<PolygonTfrRemoteData> list = mMainDbManager.findAll(PolygonTfrRemoteData.class);
        // No stored record, or a lost version push, gives onFailed; a device without dynamic
        // update support gives notSupport. The device is asked only when neither applies.
        if (list == null || list.size() == 0 || instance.isPushLosed()) {
            NFZLogUtil.savedLOGE("compareUuid local not exist uuid");
            if (callback != null) {
                callback.onFailed();
            }
            return;
        } else if (!instance.isSupportDynamicUpdate()) {
            NFZLogUtil.savedLOGE("compareUuid not support dynamic update");
            if (callback != null) {
                callback.notSupport();
            }
            return;
        }
        final String localUuid = list.get(0).uuid;
        // If the reply's uuid equals the stored one, the callback gets notNeedToUpdate and that
        // uuid is posted; if it differs, the callback gets onSuccess and the local uuid is posted.
        new RemoteDataRequest().setCommand(0).start(new RequestCallback() {
            public void onSuccess(Object model) {
                String UUID = ((RemoteDataRequest) model).getUuid();
                if (UUID.equals(localUuid)) {
                    NFZLogUtil.savedLOGD("compareUuid not need to update");
                    EventBus.getDefault().post(new DbUuidForFlyRecord(UUID));
                    if (callback != null) {
                        callback.notNeedToUpdate();
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
                EventBus.getDefault().post(new DbUuidForFlyRecord(localUuid));
                NFZLogUtil.savedLOGD("compareUuid need to update");
            }

            public void onFailure(Ccode ccode) {
                NFZLogUtil.savedLOGE("compareUuid onFailure: " + ccode);
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    public void fetchPolygonTfrs(final double latitude, final double longitude, final FlyforbidDataUpdateBaseCallback callback) {
        if (!DJINetWorkReceiver.isNetworkConnected(this.mContext)) {
            if (callback != null) {
                NFZLogUtil.savedLOGE("fetchPolygonTfrs has no network connected");
                callback.onSuccess();
                return;
            }
            return;
        }
        // Seconds since the epoch. The signature covers latitude, longitude and timestamp joined
        // as strings with no separator, so 22.5, 113.9 and 100 give "22.5113.9100".
        final long timestamp = System.currentTimeMillis() / 1000;
        String signature = SignatureUtil.sign("" + latitude + longitude + timestamp, KEY_FRB_DATA_UPGRADE);
        AjaxParams params = new AjaxParams();
        params.put("latitude", "" + latitude);
        params.put("longitude", "" + longitude);
        params.put("timestamp", "" + timestamp);
        params.put("signature", "" + signature);
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.get(FETCH_POLYGON_TFRS_AROUND_URL, params, new AjaxCallBack<String>() {
            public void onStart(boolean started) {
            }

            public void onLoading(long count, long current) {
            }

            public void onSuccess(String response) {
                // A reply that does not parse, or has no tfrs_data, fails without touching the
                // stored data.
                PolygonTfrServerModel model = (PolygonTfrServerModel) JsonParser.fromJson(response, PolygonTfrServerModel.class);
                if (model == null || model.tfrs_data == null) {
                    NFZLogUtil.savedLOGE("fetchPolygonTfrs onSuccess model null, timestamp: " + timestamp);
                    if (callback != null) {
                        callback.onFailed();
                        return;
                    }
                    return;
                }
                NFZLogUtil.savedLOGD("fetchPolygonTfrs onSuccess model ok, timestamp: " + timestamp);
                // Old records are deleted before the new ones are saved, so the store holds only
                // the latest fetch. The fetch position becomes mLastUpdatePos and the first-start
                // flag is cleared before the controller reloads its database.
                mMainDbManager.deleteAll(PolygonTfrRemoteData.class);
                mMainDbManager.deleteAll(PolygonTfrArea.class);
                mMainDbManager.save(model.generateRemoteData(latitude, longitude));
                mMainDbManager.saveManyTransaction(model.tfrs_info);
                mLastUpdatePos = new DjiLatLng(latitude, longitude);
                isFirstStartNeedCheckUpdate = false;
                DJIFlyForbidController.getInstance().refreshDatabase();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                NFZLogUtil.savedLOGE("fetchPolygonTfrs onFailure: " + errorNo);
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Every call sends the position to the machine. MSG_RECOVER follows when there is no available
     * last-check position, or when FlyfrbUpdateUtil judges a check due from the position, the
     * last-check position and mLastSuccessTime.
     */
    public void handleDataUpdate(double latitude, double longitude) {
        mCurProcessPos.latitude = latitude;
        mCurProcessPos.longitude = longitude;
        // A new DjiLatLng is sent because mCurProcessPos is changed in place, and later calls
        // would otherwise alter the queued message.
        mUpdateStateMachine.sendMessage(FlyfrbPolygonUpdateStateMachine.MSG_RECVED_POS,new DjiLatLng(latitude, longitude));

        if (!mLastCheckPos.isAvailable() || FlyfrbUpdateUtil.needCheckDataUpdate(latitude,longitude,mLastCheckPos.latitude, mLastCheckPos.longitude,mLastSuccessTime)) {
            mUpdateStateMachine.sendMessage(FlyfrbPolygonUpdateStateMachine.MSG_RECOVER);
        }
    }

    /**
     * True on first start. After that it is true only when the current position lies farther than
     * FlyForbidProtocol.SEARCH_RADIUS from mLastUpdatePos, as measured by
     * FlyforbidUtils.getDistance.
     */
    public boolean needUpdateDynamicData(double curLat, double curLon) {
        double diffDiastance;
        if (isFirstStartNeedCheckUpdate) {
            return true;
        }
        diffDiastance = FlyforbidUtils.getDistance(curLat, curLon, this.mLastUpdatePos.latitude, this.mLastUpdatePos.longitude);
        return diffDiastance > FlyForbidProtocol.SEARCH_RADIUS;
    }

    /**
     * Runs on an EventBus background thread. Only a CONNECT_OK event, with data due for update at
     * the latest position, sends MSG_RECOVER.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJINetWorkReceiver.DJINetWorkStatusEvent event) {
        if (event == DJINetWorkReceiver.DJINetWorkStatusEvent.CONNECT_OK && needUpdateDynamicData(mCurProcessPos.latitude, mCurProcessPos.longitude)) {
            NFZLogUtil.savedLOGD("polygon update network switch to connect ok");
            mUpdateStateMachine.sendMessage(FlyfrbPolygonUpdateStateMachine.MSG_RECOVER);
        }
    }

    /**
     * Puts the last-check position back to its initial (0,0) and asks the machine to recover.
     */
    public void resetAllStates() {
        mLastCheckPos = new DjiLatLng(0,0);
        mUpdateStateMachine.sendMessage(FlyfrbPolygonUpdateStateMachine.MSG_RECOVER);
    }

    /**
     * Records when the check succeeded and where, for handleDataUpdate to measure later positions
     * against.
     */
    public void setLastCheckFlag(double lastCheckLat, double lastCheckLon) {
        this.mLastSuccessTime = System.currentTimeMillis();
        mLastCheckPos = new DjiLatLng(lastCheckLat,lastCheckLon);
    }

    public void uploadRemoteData(final FlyforbidDataUpdateBaseCallback callback) {
        List<PolygonTfrRemoteData> tbRemoteList = mMainDbManager.findAll(PolygonTfrRemoteData.class);
        if (tbRemoteList == null || tbRemoteList.size() == 0) {
            NFZLogUtil.savedLOGE("uploadRemoteData local not exist remoteData");
            if (callback != null) {
                callback.onFailed();
                return;
            }
            return;
        }
        // Decoded with flag 2, which is NO_WRAP. The block count is length/80 + 1, so 200 bytes
        // give 3 blocks of 80, 80 and 40 bytes.
        byte[] all = Base64.decode(tbRemoteList.get(0).tfrs_data, 2);
        uploadRemoteDataStep(all, 80, (all.length / 80) + 1, 0, callback);
    }

    public void uploadRemoteDataStep(final byte[] all, final int step, final int maxNum, final int index, final FlyforbidDataUpdateBaseCallback callback) {
        byte[] temp;
        int i;
        // Every block before the last is full. When the length is an exact multiple of the step,
        // the last block is empty, for example 160 bytes give blocks of 80, 80 and 0.
        if (index < maxNum - 1) {
            i = step;
        } else {
            // the last block carries the remainder
            i = all.length % step;
        }
        temp = new byte[i];
        // The offset is the block index times the step, so index 2 starts at byte 160.
        System.arraycopy(all, index * step, temp, 0, temp.length);
        new RemoteDataRequest().setCommand(1).setTotalLength(all.length).setIndex((short) index).setBlock(temp).start(new RequestCallback() {
            public void onSuccess(Object model) {
                // After the last block the end request follows. Otherwise the device's nextIndex
                // picks the next block, and a result of 1 restarts from block 0.
                if (index == maxNum - 1) {
                    uploadRemoteDateEnd(callback);
                } else {
                    int nextIndex = ((RemoteDataRequest) model).getNextIndex();
                    if (((RemoteDataRequest) model).getResult() == 1) {
                        nextIndex = 0;
                        NFZLogUtil.savedLOGE("uploadRemoteDataStep fail, seq not continuous!!! Step: " + index);
                    }
                    uploadRemoteDataStep(all, step, maxNum, nextIndex, callback);
                }
            }

            // Any failed block stops the upload and reports onFailed, with no retry.
            public void onFailure(Ccode ccode) {
                NFZLogUtil.savedLOGE("uploadRemoteDataStep onFailure, step: " + index + " ccode: " + ccode);
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * A reply result other than 0 counts as a failed verify, and only 0 reports onSuccess.
     */
    public void uploadRemoteDateEnd(final FlyforbidDataUpdateBaseCallback callback) {
        new RemoteDataRequest().setCommand(2).start(new RequestCallback() {
            public void onSuccess(Object model) {
                if (((RemoteDataRequest) model).getResult() != 0) {
                    NFZLogUtil.savedLOGE("uploadRemoteDateEnd verify error!!!");
                    if (callback != null) {
                        callback.onFailed();
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    NFZLogUtil.savedLOGD("uploadRemoteDateEnd onSuccess!!!");
                    callback.onSuccess();
                }
            }

            public void onFailure(Ccode ccode) {
                NFZLogUtil.savedLOGE("uploadRemoteDateEnd onFailure, ccode: " + ccode);
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }
}
