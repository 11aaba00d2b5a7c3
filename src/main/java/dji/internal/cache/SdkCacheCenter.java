/*
 * Process-wide root of the SDK cache, holding a single product entry. The holder class builds the
 * instance on the first getInstance call. The constructor creates one product, initialises its
 * components and stores it under the Product key. The same object is then reachable both by key
 * lookup and through the products array.
 */
package dji.internal.cache;

import dji.internal.cache.base.CacheEntry;
import dji.internal.cache.base.KeyedCache;

public class SdkCacheCenter extends KeyedCache<SdkCacheCenter.Key> {
    private SdkCacheProduct[] products;

    public enum Key {
        Product(SdkCacheProduct.class);
        
        private Class clazz;

        private Key(Class clazz) {
            this.clazz = clazz;
        }
    }

    /**
     * The JVM initialises this holder class, and so creates the instance, only once, on first
     * access.
     */
    private static class InstanceHolder {
        private static final SdkCacheCenter INSTANCE = new SdkCacheCenter();
    }

    private SdkCacheCenter() {
        initProducts();
    }

    public static SdkCacheCenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void initProducts() {
        // Exactly one product slot exists, so only index 0 is ever valid.
        this.products = new SdkCacheProduct[1];
        this.products[0] = new SdkCacheProduct();
        this.products[0].initComponents();
        CacheEntry productCache = new CacheEntry();
        productCache.setValue(this.products[0]);
        this.entries.put(Key.Product, productCache);
    }

    private void release() {
        SdkCacheProduct product = (SdkCacheProduct) getValue(Key.Product);
        if (product != null) {
            product.release();
        }
        clear();
    }

    public SdkCacheProduct getProduct(Key key, int index) {
        // A null or non-Product key, or an index at or beyond the array length (1 or more here),
        // returns null.
        if (key == null || key != Key.Product || index >= this.products.length) {
            return null;
        }
        return this.products[index];
    }
}
