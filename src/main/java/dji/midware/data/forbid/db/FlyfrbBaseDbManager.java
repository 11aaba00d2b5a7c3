/*
 * Base class for the fly-forbid database managers, built around a FinalDb handle that each
 * subclass opens in getDb; every read and write goes through that method. The write methods (save,
 * update, the deletes and both batch saves) share one per-instance ReentrantLock so they do not
 * interleave, while finds and area queries run without it. Area lookups select rows in a box of
 * one unit around a point and widen the longitude test across the ±180 line, with
 * getDataAroundSlow as an in-memory fallback. Subclasses fill mDbVersionModel, which feeds the
 * version getters. The keystore helpers derive a per-alias string from an AndroidKeyStore RSA
 * public key.
 */
package dji.midware.data.forbid.db;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import dji.gs.models.DjiLatLng;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.midware.data.forbid.model.FlyForbidElement;
import dji.midware.data.forbid.model.FlyForbidElementAirMap;
import dji.midware.data.forbid.model.FlyfrbPolygonDbVersionModel;
import dji.midware.data.forbid.model.IFlyfrbBaseDb;
import dji.midware.natives.FlyForbid;
import dji.midware.natives.SDKRelativeJNI;
import dji.thirdparty.afinal.FinalDb;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.x500.X500Principal;

public abstract class FlyfrbBaseDbManager {

    protected static final String SDCARD_DB_PATH_NAME = "/databases/";
    protected static final String FLYFORBID_SDK_DB_AC = SDKRelativeJNI.native_getDbEncryptionAc();
    protected static final String FLYFORBID_DB_AC = FlyForbid.native_getFlyfrbDbAc();
    /**
     * Asset folder prefix that subclasses put before a bundled database name when copying it onto
     * the device.
     */
    protected static final String ASSET_PARENT_PATH_POLYGON = "flysafe/";

    /**
     * Version row loaded by a subclass; while it is null, getDataTimestamp returns 0 and
     * getVersionStr returns null.
     */
    protected FlyfrbPolygonDbVersionModel mDbVersionModel;
    protected Context mContext;
    protected FinalDb mFlyfrbDb;

    /**
     * Serializes this manager's write methods and batch transactions; the read methods do not take
     * it.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Position at which a subclass last refilled its area cache; it starts at (0, 0), so the first
     * distance check is measured from that point.
     */
    protected DjiLatLng mRefreshDbLastPos = new DjiLatLng(0, 0);
    /**
     * Set from outside to force the next area lookup to refill its cache; subclasses clear it
     * after each refill.
     */
    protected boolean mNeedRefreshDatabase = false;

    /**
     * Keeps the application context, then opens the database at once. getDb runs here before
     * subclass field initializers, and both subclasses' getDb read mContext.
     */
    protected FlyfrbBaseDbManager(Context context) {
        mContext = context.getApplicationContext();
        getDb();
    }

    protected FlyfrbBaseDbManager() {
        getDb();
    }

    /**
     * Lets model types that implement IFlyfrbBaseDb normalise their null fields before a batch
     * save; other objects pass through untouched.
     */
    private void clearNullField(Object object) {
        if (object instanceof IFlyfrbBaseDb) {
            ((IFlyfrbBaseDb) object).handleNullField();
        }
    }

    public void delete(Object entity) {
        lock.lock();
        try {
            getDb().delete(entity);
        } finally {
            lock.unlock();
        }
    }

    public void deleteAll(Class<?> clazz) {
        lock.lock();
        try {
            getDb().deleteAll(clazz);
        } finally {
            lock.unlock();
        }
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        lock.lock();
        try {
            getDb().deleteByWhere(clazz, where);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads do not take the lock, so they may run while a batch save holds it.
     */
    public <T> List<T> findAll(Class<T> paramClass) {
        return getDb().findAll(paramClass);
    }

    public <T> List<T> findAllByWhere(Class<T> paramClass, String paramString) {
        return getDb().findAllByWhere(paramClass, paramString);
    }

    /**
     * Box with a half-width of one degree. For example, lat 22.5 and lng 114 select rows with 21.5
     * < lat < 23.5 and 113 < lng < 115.
     */
    protected <T> List<T> getDataAround(Class<T> clazz, double lat, double lng) {
        return getDataAroundWithFactor(clazz, lat, lng, 1.0f);

    }


    // Reads the whole table page by page and filters the rows in memory
    protected <T> List<T> getDataAroundSlow(Class<T> clazz, double lat, double lng) {
        // Fetches pages of 2000 rows ordered by id, using an "offset,stride" limit. The loop ends
        // when a page comes back empty. Returns an empty list, not null, when there is no
        // database.
        FinalDb db = getDb();
        ArrayList<T> ret = new ArrayList<T>();
        List<T> objests = new ArrayList<>();

        if (db != null) {
            int stride = 2000;
            objests = db.findAll(clazz, "id", 0 + "," + stride);
            if (objests != null) {
                for (long i = 0; objests.size() > 0; i += stride) {
                    for (int j = objests.size() - 1; j >= 0; j--) {

                        T tTemp = objests.get(j);
                        // Coordinates are read only when clazz is exactly FlyForbidElementAirMap
                        // or FlyForbidElement; for any other class both stay 0 and the box test
                        // below is made against (0, 0).
                        double ttlat = 0, ttlng = 0;
                        if (clazz == FlyForbidElementAirMap.class) {
                            ttlat = ((FlyForbidElementAirMap) tTemp).lat;
                            ttlng = ((FlyForbidElementAirMap) tTemp).lng;
                        } else {
                            if (clazz == FlyForbidElement.class) {
                                ttlat = ((FlyForbidElement) tTemp).lat;
                                ttlng = ((FlyForbidElement) tTemp).lng;
                            }
                        }

                        // For lng -179.5, a row matches when its lng is below -178.5 or above
                        // 179.5 (360 + lng - 1), so points on the far side of the line are kept.
                        if (lng < -180 + 1) {   //特殊处理，防止数据跳过180线的点不被读出
                            if (ttlat < lat + 1 && ttlat > lat - 1 && (ttlng < lng + 1 || ttlng > 360 + lng - 1)) {
                                ret.add(tTemp);
                            }
                        } else {
                            // Mirror case: for lng 179.5, a row matches when its lng is above
                            // 178.5 or below -179.5 (lng + 1 - 360).
                            if (lng > 180 - 1) {   //特殊处理，防止数据跳过180线的点不被读出
                                if (ttlat < lat + 1 && ttlat > lat - 1 && (ttlng > lng - 1 || ttlng < lng + 1 - 360)) {
                                    ret.add(tTemp);
                                }
                            } else {
                                if (ttlat < lat + 1 && ttlat > lat - 1 && ttlng < lng + 1 && ttlng > lng - 1) {
                                    ret.add(tTemp);
                                }
                            }
                        }

                    }
                    objests.clear();
                    // The next offset is i + stride because i advances only after this read; with
                    // i at 0 the second page starts at row 2000.
                    objests = db.findAll(clazz, "id", i + stride + "," + stride);
                }
            }
        }
        return ret;
    }

    /**
     * Builds a where clause for a box whose half-width is factor, with factor also scaling the
     * ±180 limits, so callers can pass coordinates stored in scaled units. For example, factor 1e6
     * with lng in millionths of a degree gives a one-degree box. Returns null when getDb does, and
     * callers then fall back to getDataAroundSlow.
     */
    protected <T> List<T> getDataAroundWithFactor(Class<T> clazz, double lat, double lng, float factor) {
        FinalDb db = getDb();
        if (db == null) {
            return null;
        }

        List<T> list;
        String subWhere = null;
        // Locale.US keeps a dot as the decimal separator in the formatted numbers, whatever the
        // device locale.
        float offset = 1.0f * factor;
        // Near the west edge the lng test becomes an or: lng -179.5 with factor 1 gives lng <
        // -178.5 or lng > 179.5.
        if (lng < -180 * factor + offset) {
            subWhere = String.format(Locale.US, " lat<'%f' and lat>'%f' and (lng<'%f' or lng>'%f')", lat + offset, lat - offset, lng + offset, lng - offset + 360 * factor);
        } else {
            if (lng > 180 * factor - offset) {
                subWhere = String.format(Locale.US, " lat<'%f' and lat>'%f' and (lng>'%f' or lng<'%f')", lat + offset, lat - offset, lng - offset, lng + offset - 360 * factor);
            } else {
                subWhere = String.format(Locale.US, " lat<'%f' and lat>'%f' and lng<'%f' and lng>'%f'", lat + offset, lat - offset, lng + offset, lng - offset);
            }
        }

        list = getDb().findAllByWhere(clazz, subWhere);

        return list;
    }

    public long getDataTimestamp() {
        if (mDbVersionModel != null) {
            return mDbVersionModel.data_timestamp;
        } else {
            return 0;
        }

    }

    public abstract FinalDb getDb();

    public abstract String getDbAcAlias();

    /**
     * Gets or creates an RSA key pair under getDbAcAlias in the AndroidKeyStore and returns the
     * Base64 text of its public key's encoded form. Any of the caught keystore, I/O or crypto
     * exceptions leaves the result as the empty string. Later calls with the same alias find the
     * existing entry, so they return the same string.
     */
    protected String getDbAliasAc() {
        String ret = "";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String alias = getDbAcAlias();

            if (!keyStore.containsAlias(alias)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                Calendar startTime = Calendar.getInstance();
                Calendar endTime = Calendar.getInstance();
                // The self-signed certificate is valid from now for one year, with a 1024-bit key
                // and serial number 1.
                endTime.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext).setAlias(alias)
                        .setSubject(new X500Principal("CN=Custer Name, O=DJI Android Authority"))
                        .setSerialNumber(BigInteger.ONE).setStartDate(startTime.getTime())
                        .setEndDate(endTime.getTime()).setKeySize(1024).build();

                generator.initialize(spec);
                generator.generateKeyPair();
            }

            Certificate cert = keyStore.getCertificate(alias);
            PublicKey pubKey = cert.getPublicKey();
            byte[] aaaa = pubKey.getEncoded();
            // Base64.DEFAULT wraps long output with line breaks, and those breaks are part of the
            // returned string.
            ret = Base64.encodeToString(aaaa, Base64.DEFAULT);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Counts rows with COUNT(*) on the table FinalDb maps to clazz, whose name comes from
     * checkTableExist; gives 0 when there is no database.
     */
    public int getTableCount(Class<?> clazz) {
        int nCount = 0;
        if (getDb() != null) {
            String strSql = "SELECT COUNT(*) AS c FROM " + getDb().checkTableExist(clazz).getTableName();
            nCount = getDb().findDbModelBySQL(strSql).getInt("c");

        }
        return nCount;
    }

    public String getVersionStr() {
        if (mDbVersionModel != null) {
            return mDbVersionModel.version;
        } else {
            return null;
        }

    }

    /**
     * Checks for a key under getDbAcAlias without creating one; gives false when the keystore
     * cannot be loaded.
     */
    protected boolean isDbAliasExist() {
        boolean boRet = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            boRet = keyStore.containsAlias(getDbAcAlias());
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            e.printStackTrace();
        }
        return boRet;
    }

    public void save(Object entity) {
        lock.lock();
        try {
            getDb().save(entity);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Batch save keyed by a public field. The first element is the template passed to
     * saveManyByWhereStart, and each element is then saved with that field's value as a string, so
     * an id of 42 becomes "42". Returns without work on a null or empty list or an empty field
     * name. Throws a RuntimeException when the class lacks that field. An element whose field
     * cannot be read is logged and skipped, and the lock covers start through end.
     */
    public <T> void saveManyByWhereTransct(List<T> list, String field) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (field == null || "".equals(field)) {
            return;
        }
        T stepModal = list.get(0);
        clearNullField(stepModal);
        Field findField;
        try {
            // getField finds only public fields, including inherited ones.
            findField = stepModal.getClass().getField(field);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new RuntimeException("can not find the field name: " + field);
        }

        if (findField == null)
            return;
        findField.setAccessible(true);

        FinalDb db = getDb();
        lock.lock();
        try {
            db.saveManyByWhereStart(stepModal, field);
            for (T t : list) {
                clearNullField(t);
                try {
                    db.saveManyStepByWhere(t, findField.get(t) + "");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            db.saveManyEndByWhere();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same start, step and end sequence without a key field, with the first element as the
     * template. Returns at once on a null or empty list.
     */
    public <T> void saveManyTransaction(List<T> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        T stepModal = list.get(0);
        clearNullField(stepModal);
        FinalDb db = getDb();
        lock.lock();
        try {
            db.saveManyStart(stepModal);
            for (T t : list) {
                clearNullField(t);
                db.saveManyStep(t);
            }
            db.saveManyEnd();
        } finally {
            lock.unlock();
        }
    }

    public void setNeedRefreshDatabase(boolean needRefreshDatabase) {
        mNeedRefreshDatabase = needRefreshDatabase;
    }

    public void update(Object entity, String where) {
        lock.lock();
        try {
            getDb().update(entity, where);
        } finally {
            lock.unlock();
        }
    }

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Payload that subclasses post on the default EventBus when they load a version row: source
     * type, version string and data timestamp.
     */
    public static class FlyfrbDbInfoEvent {
        public long mDataTimeStamp;
        public DJIFlyForbidController.FlyforbidDataSourceType mDbType;
        public String mDbVersion;
    }

}
