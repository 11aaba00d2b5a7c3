/*
 * Singleton manager for the secondary polygon database, which is shipped as an asset and opened
 * through FinalDb. getDb opens it once, first copying the bundled file over the device copy when
 * that copy is missing or when the version stored in preferences is not 6. It posts the version
 * row as a POLYGON_1860 event. getNearFlyforbidArea caches sub-polygons in a one-degree box around
 * the last refresh point, using coordinates scaled to millionths of a degree, and hands them to
 * FlyforbidUtils.extractValidSubArea.
 */
package dji.midware.data.forbid.db;

import android.content.Context;

import dji.gs.models.DjiLatLng;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.model.FlyfrbPolygonDbVersionModel;
import dji.midware.data.forbid.model.FlyfrbPolygonSubElement;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.util.PreferencesHelper;
import dji.thirdparty.afinal.FinalDb;
import dji.thirdparty.v3.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlyfrbPolygonSubDbManager extends FlyfrbBaseDbManager {
    private static FlyfrbPolygonSubDbManager instance = null;

    public static final String POLYGON_DJI_GO_SUB_DB_NAME = "flysafe_polygon_1860.db";

    private static final String KEY_CUR_APP_SUB_POLYGON_DB_VERSION = "key_cur_app_sub_polygon_db_version";
    /**
     * Schema version for FinalDb.create; the stored preference must equal it to skip the asset
     * copy.
     */
    private static final int DB_VERSION_SUB_POLYGON = 6;
    /**
     * May be null after a failed query; the refresh test checks for null before size.
     */
    private List<FlyfrbPolygonSubElement> mFlyfrbPolygonSubDbCache = new ArrayList<>();

    private FlyfrbPolygonSubDbManager(Context context) {
        super(context);
    }

    /**
     * Null until init has run.
     */
    public static FlyfrbPolygonSubDbManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new FlyfrbPolygonSubDbManager(context);
    }

    @Override
    public FinalDb getDb() {
        // The handle is created only once; later calls return it without checking the file or
        // version again.
        if (mFlyfrbDb == null) {
            File polygonDjigoSubDb = mContext.getDatabasePath(POLYGON_DJI_GO_SUB_DB_NAME);

            int curVersion = PreferencesHelper.get(mContext, KEY_CUR_APP_SUB_POLYGON_DB_VERSION, -1);
            // A missing preference reads as -1, which differs from 6, so the asset copy runs in
            // that case.
            if (curVersion != DB_VERSION_SUB_POLYGON || !polygonDjigoSubDb.exists()) {
                NFZLogUtil.LOGD("polygonDjigoSubDb not exits");
                FlyforbidUtils.copyDatabaseFromAsset(mContext, polygonDjigoSubDb.getPath(), ASSET_PARENT_PATH_POLYGON + POLYGON_DJI_GO_SUB_DB_NAME);
            }
            mFlyfrbDb = FinalDb.create(mContext.getApplicationContext(), null, POLYGON_DJI_GO_SUB_DB_NAME, false, DB_VERSION_SUB_POLYGON, null);
            List<FlyfrbPolygonDbVersionModel> versionList = mFlyfrbDb.findAll(FlyfrbPolygonDbVersionModel.class);
            if (versionList != null && versionList.size() > 0) {
                mDbVersionModel = versionList.get(0);
                FlyfrbDbInfoEvent event = new FlyfrbDbInfoEvent();
                event.mDbType = DJIFlyForbidController.FlyforbidDataSourceType.POLYGON_1860;
                event.mDataTimeStamp = mDbVersionModel.data_timestamp;
                event.mDbVersion = mDbVersionModel.version;
                EventBus.getDefault().post(event);
            }

            if (mFlyfrbDb != null) {
                NFZLogUtil.LOGD("mPolygonSubDb create success " + getVersionStr() + " " + getDataTimestamp());
            }
        }
        return mFlyfrbDb;
    }

    @Override
    public String getDbAcAlias() {
        return "sub_polygon_not_used";
    }

    /**
     * Returns null when a refresh leaves the cache empty. Otherwise the cached rows go through
     * extractValidSubArea with the unscaled position.
     */
    public List<FlyfrbPolygonSubElement> getNearFlyforbidArea(double latitude, double longitude) {
        boolean needUpdate = false;
        DjiLatLng cur_pos = new DjiLatLng(latitude, longitude);
        // Distance uses the degrees as given, and mRefreshDbLastPos also stores unscaled values
        // below.
        double distance = DJIFlyForbidController.getDistance(mRefreshDbLastPos, cur_pos);
        if (distance > 50000) {    //50*km_m
            needUpdate = true;
        }

        if (mFlyfrbPolygonSubDbCache == null || mFlyfrbPolygonSubDbCache.size() <= 0 || needUpdate || mNeedRefreshDatabase) {
            //需要更新缓存数据
            try {
                // Rows hold lat and lng in millionths of a degree, so the point and the box
                // half-width are scaled by 1e6. For example, lat 22.5 becomes 22500000 and the box
                // spans 21500000 to 23500000.
                mFlyfrbPolygonSubDbCache = (List<FlyfrbPolygonSubElement>) getDataAroundWithFactor(FlyfrbPolygonSubElement.class, latitude * 1e6, longitude * 1e6, 1e6f);
            } catch (Exception e) {
                NFZLogUtil.savedLOGE(e.getMessage());
                mFlyfrbPolygonSubDbCache = null;
            }

            if (mFlyfrbPolygonSubDbCache == null) {
                NFZLogUtil.savedLOGE("NFZ SubElement fast check fail, use alternate slow method");
                mFlyfrbPolygonSubDbCache = (List<FlyfrbPolygonSubElement>) getDataAroundSlow(FlyfrbPolygonSubElement.class, latitude * 1e6, longitude * 1e6);
            }

            if (mFlyfrbPolygonSubDbCache != null) {
                NFZLogUtil.savedLOGD("NFZ SubElement check succeed, size: " + mFlyfrbPolygonSubDbCache.size());
            } else {
                NFZLogUtil.savedLOGE("NFZ SubElement check fail!!!");
            }

            //记得加上最后更新的地理位置和 mNeedRefreshDatabase = false;
            mRefreshDbLastPos.latitude = latitude;
            mRefreshDbLastPos.longitude = longitude;
            mNeedRefreshDatabase = false;

            if (mFlyfrbPolygonSubDbCache == null || mFlyfrbPolygonSubDbCache.size() <= 0) {
                return null;
            }
        }
        //从缓存的数据中根据经纬度计算到周围区域的距离，返回正确的范围给主程序处理
        return FlyforbidUtils.extractValidSubArea(mFlyfrbPolygonSubDbCache, mContext, latitude, longitude);
    }

    /**
     * Returns the current handle without running getDb's open and asset checks.
     */
    public FinalDb getPolygonSubDb() {
        return mFlyfrbDb;
    }
}
