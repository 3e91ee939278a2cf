/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. It serves no ad; every load fails with no fill.
 */
package com.google.android.gms.ads;

import java.util.List;

/** Settings for every ad request; with no ad served, none of them is kept. */
public final class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static final class Builder {

        /**
         * Ignores the ids, which the real builder keeps for the configuration it builds.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
