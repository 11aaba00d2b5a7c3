/*
 * Singleton manager for the main fly-forbid polygon database, which is stored encrypted on the
 * device and opened through FinalDb. getDb moves a decrypted leftover file into the encrypted one.
 * It reopens the database when the loaded version row no longer matches the version kept in
 * preferences, then records that version. getNearFlyforbidArea caches main polygons near the last
 * refresh point, plus temporary restriction areas when the flight controller supports them, and
 * passes the cache to FlyforbidUtils.extractValidArea. It refills the cache after a large move or
 * on request. getInstance returns null until init has run.
 */
package dji.midware.data.forbid.db;

import android.content.Context;

import com.dji.frame.util.FrameUtils;

import dji.gs.models.DjiLatLng;
import dji.log.DJILog;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.model.FlyForbidElement;
import dji.midware.data.forbid.model.FlyfrbPolygonDbVersionModel;
import dji.midware.data.forbid.model.FlyfrbPolygonMainElement;
import dji.midware.data.forbid.model.PolygonTfrArea;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.data.model.P3.FcVersionPush;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.PreferencesHelper;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.v3.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlyfrbPolygonMainDbManager extends FlyfrbBaseDbManager {
    private static FlyfrbPolygonMainDbManager instance = null;

    private static final String NFZ_POLYGON_DB_ALIAS = "DJIPolygonDBAlias";

    public static final String POLYGON_DJI_GO_DB_NAME = "flysafe_areas_djigo.db";
    public static final String ENCRYPT_POLYGON_DJI_GO_DB_NAME = POLYGON_DJI_GO_DB_NAME + ".confumix";

    private static final String POLYGON_LOCAL_DB_FILE_NAME = SDKRelativeJNI.native_get1860PolygonDbDecryptedFileName();
    private static final String ENCRYPT_POLYGON_LOCAL_DB_FILE_NAME = SDKRelativeJNI.native_getEncryptedLocalDbFileName();

    private static final String DATABASE_VERSION = "database_version";
    private static final String KEY_CUR_APP_POLYGON_DB_VERSION = "key_cur_app_polygon_db_version";
    private static final String DATABASE_UPDATE_STATUS = "database_update_status";
    /**
     * Schema version passed to FinalDb.create for the main database.
     */
    private static final int DB_VERSION_MAIN_POLYGON = 3;

    /**
     * Holds main polygons plus any TFR areas from the last refresh; both kinds are added as
     * FlyForbidElement, so they share one list.
     */
    private List<FlyForbidElement> mFlyfrbPolygonMainDbCache = new ArrayList<>();

    private FlyfrbPolygonMainDbManager(Context context) {
        super(context);
    }
    //测试数据添加
    private void copyTestDbData(String path) {
        String realPath = FrameUtils.resolveDbPath(mContext, SDCARD_DB_PATH_NAME + POLYGON_DJI_GO_DB_NAME);
        File file = new File(realPath);
        if (file.exists()) {
            boolean bRet = FlyforbidUtils.copyDatabaseFromPath(path, realPath);
            NFZLogUtil.LOGD("copy asset db to sd :" + bRet);
            if (bRet) {
                file.delete();
            }
        }

    }

    /**
     * Null until init has run.
     */
    public static FlyfrbPolygonMainDbManager getInstance() {
        return instance;
    }

    /**
     * Takes the first row of the version table as the current version and posts it as a
     * POLYGON_APP event. An empty table leaves mDbVersionModel as it was and posts nothing.
     */
    private void getVersionModel() {
        List<FlyfrbPolygonDbVersionModel> versionList = mFlyfrbDb.findAll(FlyfrbPolygonDbVersionModel.class);
        if (versionList != null && versionList.size() > 0) {
            mDbVersionModel = versionList.get(0);
            FlyfrbDbInfoEvent event = new FlyfrbDbInfoEvent();
            event.mDbType = DJIFlyForbidController.FlyforbidDataSourceType.POLYGON_APP;
            event.mDataTimeStamp = mDbVersionModel.data_timestamp;
            event.mDbVersion = mDbVersionModel.version;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Each call builds a new instance, which opens the database in its constructor.
     */
    public static void init(Context context) {
        instance = new FlyfrbPolygonMainDbManager(context);
    }

    @Override
    public FinalDb getDb() {
        //判断是否需要把解密后的db加密保存
        File old_db_file = mContext.getDatabasePath(POLYGON_LOCAL_DB_FILE_NAME);
        File db_file = mContext.getDatabasePath(ENCRYPT_POLYGON_LOCAL_DB_FILE_NAME);
        // Phase one re-encrypts a decrypted file left next to an open database into db_file with
        // the SDK key, removes it, and reopens the handle so it reads the new file. On the first
        // call from the constructor mFlyfrbDb is still null, so this step waits for a later call.
        if (old_db_file.exists() && mFlyfrbDb != null) {
            mFlyfrbDb.dropDb();
            FlyforbidUtils.generateConfuMixDb(old_db_file.getPath(), db_file, FLYFORBID_SDK_DB_AC);
            old_db_file.delete();
            mFlyfrbDb.reopen();
            getVersionModel();
        }

        if ((db_file.exists() && mFlyfrbDb == null) ||
                (db_file.exists() && mFlyfrbDb != null && !getVersionStr().equals(PreferencesHelper.get(mContext, DATABASE_VERSION, "00.00.00.00")))) {
            mFlyfrbDb = FinalDb.create(mContext.getApplicationContext(), null, ENCRYPT_POLYGON_LOCAL_DB_FILE_NAME, false, DB_VERSION_MAIN_POLYGON, FLYFORBID_SDK_DB_AC, null);
            getVersionModel();
        }

        // Phase three writes the loaded version to preferences once it changes, so the phase-two
        // comparison sees it on the next call.
        if (mFlyfrbDb != null) {
            if (getVersionStr() != null) {
                if (!getVersionStr().equals(PreferencesHelper.get(mContext, DATABASE_VERSION, "00.00.00.00"))) {
                    PreferencesHelper.put(mContext, DATABASE_VERSION, getVersionStr());
                    NFZLogUtil.savedLOGD("Create success " + getVersionStr() + " " + getDataTimestamp());
                }
            }
        }
        return mFlyfrbDb;
    }

    @Override
    public String getDbAcAlias() {
        return NFZ_POLYGON_DB_ALIAS;
    }

    /**
     * Distance is taken from the last refresh point, which starts at (0, 0).
     */
    public List<? extends FlyForbidElement> getNearFlyforbidArea(double latitude, double longitude) {

        boolean needUpdate = false;
        DjiLatLng cur_pos = new DjiLatLng(latitude, longitude);
        double distance = DJIFlyForbidController.getDistance(mRefreshDbLastPos, cur_pos);
        if (distance > 50000) {    //50*km_m
            needUpdate = true;
        }

        List<FlyfrbPolygonMainElement> tmpMainPolygons = null;
        List<PolygonTfrArea> PolygonTfrAreas = null;

        // A refresh that finds nothing leaves the cache empty, so each later call refreshes again
        // until rows turn up.
        if (mFlyfrbPolygonMainDbCache.size() <= 0 || needUpdate || mNeedRefreshDatabase) {
            //需要更新缓存数据
            mFlyfrbPolygonMainDbCache.clear();

            //MainPolygon
            try {
                DJILog.d("DatabaseUpdate", "getNearFlyforbidArea, tmpMainPolygons ");
                // getDataAround returns null when getDb gives no database; the slow path then
                // reads nothing and yields an empty list.
                tmpMainPolygons = (List<FlyfrbPolygonMainElement>) getDataAround(FlyfrbPolygonMainElement.class, latitude, longitude);
            } catch (Exception e) {
                NFZLogUtil.savedLOGE(e.getMessage());
            }
            if (tmpMainPolygons == null) {
                NFZLogUtil.savedLOGE("NFZ main polygon fast check fail, use alternate slow method");
                DJILog.d("DatabaseUpdate", "getNearFlyforbidArea, tmpMainPolygons ");
                tmpMainPolygons = (List<FlyfrbPolygonMainElement>) getDataAroundSlow(FlyfrbPolygonMainElement.class, latitude, longitude);
            }

            if (tmpMainPolygons != null) {
                NFZLogUtil.savedLOGD("NFZ main polygon check succeed, size: " + tmpMainPolygons.size());
                DJILog.d("DatabaseUpdate", "NFZ main polygon check succeed, size: " + tmpMainPolygons.size());
            } else {
                NFZLogUtil.savedLOGE("NFZ main polygon check fail!!!");
                DJILog.d("DatabaseUpdate", "NFZ main polygon check fail!!!");
            }

            //记得加上最后更新的地理位置和 mNeedRefreshDatabase = false;
            mRefreshDbLastPos.latitude = latitude;
            mRefreshDbLastPos.longitude = longitude;
            mNeedRefreshDatabase = false;

            if (tmpMainPolygons != null && tmpMainPolygons.size() > 0) {
                mFlyfrbPolygonMainDbCache.addAll(tmpMainPolygons);
            }

            //临时限飞区
            if (FcVersionPush.getInstance().isTfrSupported()) {
                // TFR areas are fetched only when the flight controller version reports support,
                // and they go through the same fast-then-slow lookup.
                try {
                    PolygonTfrAreas = (List<PolygonTfrArea>) getDataAround(PolygonTfrArea.class, latitude, longitude);
                } catch (Exception e) {
                    NFZLogUtil.savedLOGE(e.getMessage());
                }

                if (PolygonTfrAreas == null) {
                    NFZLogUtil.savedLOGE("tfr polygon fast check fail, use alternate slow method");
                    PolygonTfrAreas = (List<PolygonTfrArea>) getDataAroundSlow(PolygonTfrArea.class, latitude, longitude);
                }

                if (PolygonTfrAreas != null) {
                    mFlyfrbPolygonMainDbCache.addAll(PolygonTfrAreas);
                }
            }

        }
        //从缓存的数据中根据经纬度计算到周围区域的距离，返回正确的范围给主程序处理
        return FlyforbidUtils.extractValidArea(mFlyfrbPolygonMainDbCache, mContext, latitude, longitude);
    }

    /**
     * Copies the given database file with FlyforbidUtils.copyDatabaseFromPath. It then writes an
     * encrypted copy under ENCRYPT_POLYGON_DJI_GO_DB_NAME, keyed by the keystore-derived string
     * from getDbAliasAc. Finally it reopens the open handle and reloads its version row. Only the
     * copy result is returned; the encryption step's outcome is not reported.
     */
    public boolean replaceDbFile(String file) {
        boolean bRet = false;
        String dstPath = mContext.getDatabasePath(POLYGON_DJI_GO_DB_NAME).getPath();
        bRet = FlyforbidUtils.copyDatabaseFromPath(dstPath, file);
        String dstDbAc = getDbAliasAc();

        FlyforbidUtils.generateConfuMixDb(dstPath, mContext.getDatabasePath(ENCRYPT_POLYGON_DJI_GO_DB_NAME), dstDbAc);
        mFlyfrbDb.reopen();

        getVersionModel();
        NFZLogUtil.LOGD("main db version after upgrade: " + getVersionStr());
        return bRet;
    }
}
