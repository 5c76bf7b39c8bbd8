// Stand-in for the Play services class Api, backed by a plain name tag.
package com.google.android.gms.common.api;

/** Names an API added to a {@link GoogleApiClient}; the stand-in client needs nothing more. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
