/*
 * Fills the local no-fly-zone databases from three sources: encrypted bundled assets, a raw JSON
 * resource and unpacked sync folders. Each loader first claims a busy flag, held by
 * DatabaseAvailabilityCentralController or DJIFlyForbidController, and does its work only if it
 * won. At the end it releases the flag and records the SDK version, or the zip name and uuid, in
 * shared preferences. init must run before any loader, because every loader uses the context and
 * the preference editor it sets. Airmap data is decrypted and parsed first, then written row by
 * row through saveJsonAirmapToDB.
 */
package dji.internal.geofeature.flyforbid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.dji.api.R;
import com.dji.frame.util.JsonParser;

import dji.common.util.BytesUtil;
import dji.internal.geo.sync.DatabaseAvailabilityCentralController;
import dji.internal.geo.sync.SyncFileInformationItem;
import dji.internal.geofeature.flyforbid.jsonbean.FlyforbidServerResult;
import dji.internal.geofeature.flyforbid.jsonbean.FlyforbidServerResultAirMap;
import dji.internal.util.FlyZoneUtil;
import dji.internal.util.ZipHelper;
import dji.log.DJILog;
import dji.midware.codec.util.AesKeyHelper;
import dji.midware.crypto.AesUtil;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.model.FlyForbidElement;
import dji.midware.data.forbid.model.FlyForbidElementAirMap;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.util.PreferencesHelper;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.thirdparty.afinal.FinalDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

public class FlyZoneDBController {
    private static final String AIRMAP_FILE_NAME = "airmap_file_name";
    private static final String AIRMAP_FILE_UUID = "airmap_file_uuid";
    private static final String DJI_FILE_NAME = "dji_file_name";
    private static final String DJI_FILE_UUID = "dji_file_uuid";
    /**
     * These file names, keys and the password are fetched from native code when the class is first
     * initialised, not on each load.
     */
    private static final String ENCRYPT_POLYGON_LOCAL_DB_FILE_NAME = SDKRelativeJNI.native_getEncryptedLocalDbFileName();
    private static final String FLYFORBID_DB_PWD = SDKRelativeJNI.native_getDbEncryptionAc();
    /**
     * The keys below are shared preference keys, stored through the editor that init obtains.
     */
    private static final String HAVE_LOADED_LOCAL_1860_DB = "key_have_loaded_1860_db";
    private static final String KEY_CUR_AIRMAP_FLYFORBID_VERSION = "key_cur_airmap_flyforbid_version";
    private static final String POLYGON_LOCAL_DB_FILE_NAME = SDKRelativeJNI.native_get1860PolygonDbDecryptedFileName();
    private static final String SDK_1860_DATABASE_DECRYPTION_AES_KEY = SDKRelativeJNI.native_getGeo1860DbAESKeys();
    private static final String SDK_CUR_1860_DATABASE_VERSION = "key_cur_1860_database_version";
    private static final String TAG = "FlyZoneDBController";
    /**
     * The three fields stay null until init is called, so every loader depends on init having run
     * first.
     */
    private Context context;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPref;

    private static class LazyHolder {
        private static final FlyZoneDBController INSTANCE = new FlyZoneDBController();
    }

    public static FlyZoneDBController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void destroy() {
    }

    /**
     * A single editor is obtained here and reused, and each loader commits its own changes through
     * it.
     */
    public void init(Context context) {
        this.context = context;
        this.sharedPref = PreferencesHelper.getPreferences(context);
        this.editor = this.sharedPref.edit();
    }

    /**
     * Each asset under "flysafe" is decrypted, unzipped and written into encryptDb, and the
     * version is recorded per file. An IOException stops the loop at the file that failed.
     * finishLoading1860Database runs only when this call won the start.
     */
    public void init1860Database(boolean dbLoadedSuccess) {
        // The flag is owned by DJIFlyForbidController. If another load holds it, the method does
        // no work and goes straight to the final log line.
        if (DJIFlyForbidController.getInstance().startLoading1860Database()) {
            DJILog.d("DatabaseUpdate", "checkInitFromLocal1860Database");
            NFZLogUtil.LOGD("Start loading 1860 data");
            // decryptDb is the plain path that generateConfuMixDb reads and that is deleted
            // afterwards. encryptDb is the target written with FLYFORBID_DB_PWD.
            File decryptDb = this.context.getDatabasePath(POLYGON_LOCAL_DB_FILE_NAME);
            DJILog.d("DatabaseUpdate", "check if there is encrypted database: " + decryptDb.getAbsolutePath());
            File encryptDb = this.context.getDatabasePath(ENCRYPT_POLYGON_LOCAL_DB_FILE_NAME);
            DJILog.d("DatabaseUpdate", "new encryptDb path" + encryptDb.getAbsolutePath());
            DJILog.d("DatabaseUpdate", "checkInitFromLocal1860Database need to extract from assets!");
            AssetManager assetManager = this.context.getAssets();
            try {
                // list returns names relative to "flysafe", which is why the folder prefix is
                // added back when opening each asset.
                for (String fileName : assetManager.list("flysafe")) {
                    DJILog.d("DatabaseUpdate", fileName);
                    NFZLogUtil.LOGD(fileName);
                    InputStream inputStream = assetManager.open("flysafe/" + fileName);
                    byte[] decryptedBytes = AesUtil.decrypt(FlyZoneUtil.inputStream2Bytes(inputStream), new SecretKeySpec(AesKeyHelper.toBytes(SDK_1860_DATABASE_DECRYPTION_AES_KEY), "AES"));
                    ZipHelper.getInstance().unZip(this.context, decryptedBytes);
                    FlyforbidUtils.generateConfuMixDb(decryptDb.getPath(), encryptDb, FLYFORBID_DB_PWD);
                    // The plain copy is removed once generateConfuMixDb has produced encryptDb
                    // from it.
                    decryptDb.delete();
                    this.editor.putString(SDK_CUR_1860_DATABASE_VERSION, DJISDKManager.getInstance().getSDKVersion());
                    this.editor.putBoolean(HAVE_LOADED_LOCAL_1860_DB, true);
                    this.editor.commit();
                    DJILog.d("DatabaseUpdate", "checkInitFromLocal1860Database successfully done");
                    NFZLogUtil.LOGD("checkInitFromLocal1860Database successfully done");
                    // This runs inside the loop, so with two asset files and dbLoadedSuccess true,
                    // refreshDatabase is called twice.
                    if (dbLoadedSuccess) {
                        DJIFlyForbidController.getInstance().refreshDatabase();
                    }
                }
            } catch (IOException e) {
                DJILog.d("DatabaseUpdate", "checkInitFromLocal1860Database exception: " + e.getMessage());
                NFZLogUtil.LOGD("checkInitFromLocal1860Database exception: " + e.getMessage());
            }
            // Reached both after the loop completes and after an IOException, so the 1860 loading
            // flag is cleared in either case.
            DJIFlyForbidController.getInstance().finishLoading1860Database();
        }
        // This logs even when the start was refused, showing whether another load still holds the
        // flag.
        DJILog.d("DatabaseUpdate", "checkInitFromLocal1860Database isLoading1860Database: " + DJIFlyForbidController.getInstance().isLoading1860Database());
    }

    public void initDJIData(FinalDb dbCore) {
        if (DatabaseAvailabilityCentralController.getInstance().startLoadingDjiDatabase()) {
            // The bundled raw resource is read as UTF-8 text and parsed into a single result
            // object.
            FlyforbidServerResult list = JsonParser.fromJson(FlyZoneUtil.InputStream2String(this.context.getResources().openRawResource(R.raw.flyforbid), "utf-8"), FlyforbidServerResult.class);
            FlyForbidElement dbEle;
            // A null or empty parse leaves the existing rows untouched, but the SDK version below
            // is still recorded.
            if (list != null && list.release_limits != null && list.release_limits.size() > 0) {
                try {
                    // A failed delete is printed and ignored, and the new rows are still saved
                    // after it.
                    dbCore.deleteAll(FlyForbidElement.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every row is written between saveManyStart and saveManyEnd, with one
                // saveManyStep per element.
                dbCore.saveManyStart(new FlyForbidElement());
                for (FlyForbidElement ele : list.release_limits) {
                    dbEle = ele;
                    // Null text fields are replaced with empty strings on the parsed element
                    // itself before it is saved.
                    if (dbEle.city == null) {
                        dbEle.city = "";
                    }
                    if (dbEle.name == null) {
                        dbEle.name = "";
                    }
                    if (dbEle.points == null) {
                        dbEle.points = "";
                    }
                    dbCore.saveManyStep(dbEle);
                }
                dbCore.saveManyEnd();
            }
            NFZLogUtil.LOGD("initDJIData dji done");
            // Records the SDK version whose bundled data was loaded, under a key written here as a
            // literal string.
            this.editor.putString("key_cur_dji_flyforbid_version", DJISDKManager.getInstance().getSDKVersion());
            this.editor.commit();
            DatabaseAvailabilityCentralController.getInstance().stopLoadingDjiDatabase();
        }
    }

    public void initJsonAirmap(final FinalDb finalDb, String decryptKey) {
        // Loads every encrypted JSON asset under "data_file" in parallel worker threads, waits for
        // them, then replaces the Airmap rows.
        if (DatabaseAvailabilityCentralController.getInstance().startLoadingAirmapDatabase()) {
            NFZLogUtil.LOGD("Start loading data");
            AssetManager assetManager = this.context.getAssets();
            try {
                // An empty folder deletes nothing and saves nothing, but the version is still
                // recorded below.
                String[] fileNames = assetManager.list("data_file");
                if (fileNames.length > 0) {
                    try {
                        finalDb.deleteAll(FlyForbidElementAirMap.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final SecretKeySpec secretKeySpec = new SecretKeySpec(AesKeyHelper.toBytes(decryptKey), "AES");
                    // A copy-on-write list lets worker threads add results concurrently while this
                    // thread later iterates over it.
                    final CopyOnWriteArrayList<FlyforbidServerResultAirMap> flyforbidServerResults = new CopyOnWriteArrayList();
                    // Thread count is the file count divided by 5, capped at 5. For example, 12
                    // files give 2 threads, 30 files give 5, and fewer than 5 files give 0, which
                    // is then handled as one thread.
                    int THREADPOOL_COUNT = 5;
                    if (fileNames.length / 5 < 5) {
                        THREADPOOL_COUNT = fileNames.length / 5;
                    }
                    // With fewer than five files a single thread still runs, so the latch needs one count
                    CountDownLatch countDownLatch = new CountDownLatch(Math.max(THREADPOOL_COUNT, 1));
                    // Files per thread: with 12 files and 2 threads each block holds 6. With 0
                    // threads one block holds every file.
                    int maxSize = 0;
                    if (THREADPOOL_COUNT != 0) {
                        maxSize = fileNames.length / THREADPOOL_COUNT;
                    } else {
                        maxSize = fileNames.length;
                    }
                    // i is the exclusive upper end of the files not yet assigned to a thread.
                    int i = fileNames.length;
                    // Each thread parses a block of files from the end of the list; the last one takes the rest
                    try {
                        do {
                            int last = i - 1;
                            int start;
                            // Tracing 12 files: the first pass gives last=11, start=6 and i=6. The
                            // count then drops to 1, so the second pass takes last=5 down to
                            // start=0.
                            if (THREADPOOL_COUNT > 1) {
                                start = last - maxSize + 1;
                                i -= maxSize;
                            } else {
                                start = 0;
                                // This stops the loop when no unassigned files remain for the
                                // final thread.
                                if (last < 0) {
                                    break;
                                }
                            }
                            // last is passed as the runnable's start and start as its max, so each
                            // thread walks its block from the higher index down to the lower one,
                            // inclusive.
                            new Thread(jsonParseHelper(assetManager, fileNames, last, start, countDownLatch, flyforbidServerResults, secretKeySpec)).start();
                            THREADPOOL_COUNT--;
                        } while (THREADPOOL_COUNT > 0);
                        // Waits at most five minutes. The copy-on-write iterator below is a
                        // snapshot, so results added after the wait ends are not saved.
                        countDownLatch.await(5, TimeUnit.MINUTES);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    // Results are saved in the order the threads added them, not in file order.
                    Iterator it = flyforbidServerResults.iterator();
                    while (it.hasNext()) {
                        saveJsonAirmapToDB((FlyforbidServerResultAirMap) it.next(), finalDb);
                    }
                }
            } catch (IOException e3) {
                // This catches a failure of the asset listing, which happens before any rows are
                // deleted. The version is still recorded afterwards.
                e3.printStackTrace();
            }
            NFZLogUtil.LOGD("initJsonAirmap done");
            this.editor.putString(KEY_CUR_AIRMAP_FLYFORBID_VERSION, DJISDKManager.getInstance().getSDKVersion());
            this.editor.commit();
            DatabaseAvailabilityCentralController.getInstance().stopLoadingAirmapDatabase();
        }
    }

    /**
     * The returned task parses the files from index start down to index max. An exception stops
     * its remaining files but still counts the latch down, so the waiting thread is not held for
     * the full timeout.
     */
    private Runnable jsonParseHelper(final AssetManager assetManager, final String[] fileNames, final int start, final int max, final CountDownLatch countDownLatch, final CopyOnWriteArrayList<FlyforbidServerResultAirMap> flyforbidServerResults, final SecretKeySpec secretKeySpec) {
        return new Runnable() {
            @Override
            public void run() {
                FlyforbidServerResultAirMap flyforbidServerResultAirMap;
                try {
                    for (int i2 = start; i2 >= max; i2--) {
                        String fileName = fileNames[i2];
                        NFZLogUtil.LOGD(fileName);
                        // For each file the task opens the asset, reads its bytes, AES-decrypts
                        // them, converts them to a string and parses the JSON. A null parse is
                        // still added, and saveJsonAirmapToDB skips it.
                        flyforbidServerResultAirMap = JsonParser.fromJson(BytesUtil.getString(AesUtil.decrypt(FlyZoneUtil.inputStream2Bytes(assetManager.open("data_file/" + fileName)), secretKeySpec)), FlyforbidServerResultAirMap.class);
                        flyforbidServerResults.add(flyforbidServerResultAirMap);
                    }
                    countDownLatch.countDown();
                } catch (Exception e) {
                    e.printStackTrace();
                    countDownLatch.countDown();
                }
            }
        };
    }

    /**
     * Replaces Airmap rows with the decrypted JSON files in destinationPath plus the zip name
     * without its suffix. Subdirectories are skipped, and the first failing file stops the rest.
     * The zip name and uuid are recorded only when every file loads.
     */
    public void loadUpdatedAirmapToDataBase(SyncFileInformationItem zipFile, String destinationPath, FinalDb database) {
        if (DatabaseAvailabilityCentralController.getInstance().startLoadingAirmapDatabase()) {
            NFZLogUtil.LOGD("GeoSyncFileService Start loading airmap data start");
            // listFiles gives null when the directory does not exist. The exception from
            // files.length is then caught below, before the old rows are deleted.
            File[] files = new File(destinationPath + FlyZoneUtil.getFileNameWithoutSuffix(zipFile.filename) + File.separator).listFiles();
            // loaded becomes true only after every file has parsed and the old rows have been
            // replaced.
            boolean loaded = false;
            try {
                List<FlyforbidServerResultAirMap> results = new ArrayList<>();
                int length = files.length;
                for (int i = 0; i < length; i++) {
                    File file = files[i];
                    if (!file.isDirectory()) {
                        FileInputStream inputStream = new FileInputStream(file);
                        // Files here are decrypted with a different native key than the bundled
                        // assets, using the three-argument decrypt call.
                        FlyforbidServerResultAirMap flyforbidServerResultAirMap = JsonParser.fromJson(BytesUtil.getString(AesUtil.decrypt(FlyZoneUtil.inputStream2Bytes(inputStream), new SecretKeySpec(AesKeyHelper.toBytes(SDKRelativeJNI.native_getGeoAESKeys()), "AES"), false)), FlyforbidServerResultAirMap.class);
                        results.add(flyforbidServerResultAirMap);
                        NFZLogUtil.LOGD("GeoSyncFileService " + file.getName());
                    }
                }
                // Deletion happens only after every file has been parsed, so a file that fails to
                // parse leaves the old rows in place.
                try {
                    database.deleteAll(FlyForbidElementAirMap.class);
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
                for (FlyforbidServerResultAirMap result : results) {
                    // getInstance() returns this same singleton, so this is an ordinary call on
                    // the current object.
                    getInstance().saveJsonAirmapToDB(result, database);
                }
                loaded = true;
            } catch (Exception ef2) {
                ef2.printStackTrace();
            }
            DJILog.d("FlyZoneDBController", "loadUpdatedAirmapToDataBase done");
            NFZLogUtil.LOGD("GeoSyncFileService loadUpdatedAirmapToDataBase airmap done");
            // On failure, the previously recorded zip name and uuid are kept.
            if (loaded) {
                this.editor.putString(AIRMAP_FILE_NAME, zipFile.filename);
                this.editor.putString(AIRMAP_FILE_UUID, zipFile.uuid);
                this.editor.commit();
            }
            DatabaseAvailabilityCentralController.getInstance().stopLoadingAirmapDatabase();
        }
    }

    public void loadUpdatedDJIDataToDatabase(SyncFileInformationItem zipFile, FinalDb localDatabase) {
        if (DatabaseAvailabilityCentralController.getInstance().startLoadingDjiDatabase()) {
            NFZLogUtil.LOGD("GeoSyncFileService Start loading DJI data");
            getInstance().initDJIData(localDatabase);
            // The zip name and uuid are recorded without checking any result from the preceding
            // call.
            this.editor.putString(DJI_FILE_NAME, zipFile.filename);
            this.editor.putString(DJI_FILE_UUID, zipFile.uuid);
            this.editor.commit();
            DatabaseAvailabilityCentralController.getInstance().stopLoadingDjiDatabase();
            DJILog.d("FlyZoneDBController", "GeoSyncFileService Finished loading DJI data");
            NFZLogUtil.LOGD("Finished loading DJI data");
        }
    }

    /**
     * Appends the rows of a single parsed result without deleting anything first. Callers clear
     * the table beforehand. A null result, or one with no release_limits, writes nothing and opens
     * no batch.
     */
    public void saveJsonAirmapToDB(FlyforbidServerResultAirMap result, FinalDb db) {
        if (result != null && result.release_limits != null && result.release_limits.size() > 0) {
            db.saveManyStart(new FlyForbidElementAirMap());
            for (FlyForbidElementAirMap ele : result.release_limits) {
                FlyForbidElementAirMap dbEle = ele;
                // Null text fields are set to empty strings on the element before saving, the same
                // way initDJIData does.
                if (dbEle.points == null) {
                    dbEle.points = "";
                }
                if (dbEle.name == null) {
                    dbEle.name = "";
                }
                if (dbEle.city == null) {
                    dbEle.city = "";
                }
                db.saveManyStep(dbEle);
            }
            db.saveManyEnd();
        }
    }
}
