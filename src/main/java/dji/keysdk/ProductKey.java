/*
 * Builds keys that name one parameter of the "Product" component, the same way as the other key
 * classes. create fixes index 0, KeyHelper.get builds the DJISDKCacheKey, and the private
 * constructor wraps it for KeyManager.
 */
package dji.keysdk;

import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class ProductKey extends DJIKey{

    /***********************Param Definition******************************/

    public static final String COMPONENT_KEY = "Product";

    public static final String CONNECTION = "Connection";

    public static final String FIRMWARE_PACKAGE_VERSION = "FirmwarePackageVersion";

    public static final String MODEL_NAME = "ModelName";

    public static final String IS_OSMO = "IsOSMO";

    /*************************************Key********************************/

    @StringDef({CONNECTION, FIRMWARE_PACKAGE_VERSION, MODEL_NAME, IS_OSMO})
    @Retention(RetentionPolicy.CLASS)
    @interface ProductParamKey {
    }

    /**
     * For example, create(MODEL_NAME) ends in KeyHelper.get("Product", 0, "ModelName"). Only the
     * four names in ProductParamKey pass lint.
     */
    public static ProductKey create(@NonNull @ProductParamKey String paramKey) {
        return create(paramKey, 0);
    }

    /**
     * The 0 to 10 index range is a lint hint only and is not checked here.
     */
    private static ProductKey create(@NonNull @ProductParamKey String paramKey,
                                                     @IntRange(from = 0, to = 10) int aircraftIndex) {
        return createWithCacheKey(KeyHelper.get(COMPONENT_KEY, aircraftIndex, paramKey));
    }

    /**
     * CheckResult makes lint warn if the new key is discarded.
     */
    @CheckResult
    private static ProductKey createWithCacheKey(@NonNull DJISDKCacheKey cacheKey) {
        return new ProductKey(cacheKey);
    }

    private ProductKey(@NonNull DJISDKCacheKey cacheKey) {
        super(cacheKey);
    }

}
