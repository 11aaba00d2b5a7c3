/*
 * Abstract file cache keyed by string ids, where subclasses supply the directory and the per-id
 * existence checks, paths and deletion.
 */
package com.reactnative.ivpusic.imagepicker.cache;

import com.norrotia.imagepicker.util.FileUtil;

import java.io.File;

public abstract class Cache {

  /**
   * Deletes the whole directory from getDirectory, not individual items.
   */
  public void clear() {
    FileUtil.deleteDirectory(getDirectory());
  }

  /**
   * clear passes this value to the directory delete.
   */
  public abstract File getDirectory();

  public abstract boolean exist(String id);

  public abstract String getAbsolutePath(String id);

  public abstract boolean deleteCacheItem(String id);
}
