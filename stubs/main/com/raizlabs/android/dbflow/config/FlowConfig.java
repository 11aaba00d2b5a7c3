package com.raizlabs.android.dbflow.config;

import android.content.Context;

/**
 * Replacement for DBFlow 3's FlowConfig (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. Carries the context FlowManager opens the databases with.
 */
public final class FlowConfig {
    private final Context context;

    private FlowConfig(Builder builder) {
        context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}
