/*
 * Holds one eagerly created instance whose initialize call sets up the DBFlow database manager,
 * the PrefUtil singleton and Helper, each with the application or its context.
 */
package com.valvalia.dronecapture.library;

import android.app.Application;

import com.valvalia.dronecapture.library.util.PrefUtil;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.secneo.sdk.Helper;

public class Initializer {

  private static final Initializer ourInstance = new Initializer();

  public static Initializer getInstance() {
    return ourInstance;
  }

  private Initializer() {
  }


  public void initialize(Application application) {
    FlowManager.init(new FlowConfig.Builder(application.getApplicationContext()).build());
    PrefUtil.getInstance(application.getApplicationContext());
    Helper.install(application);
  }
}
