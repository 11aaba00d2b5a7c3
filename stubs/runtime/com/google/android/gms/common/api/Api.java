// Stand-in for Google Play services' Api (play-services-base 17.0.0) on the test/start class path:
// only names an API that a GoogleApiClient stand-in is built with. Not Google's code.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
