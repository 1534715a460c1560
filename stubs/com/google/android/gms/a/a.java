// Stand-in for Google Play services' app indexing (here named a): no Play services program runs
// here; a_4 is only the API token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.a;

import com.google.android.gms.common.api.Api;

public final class a {
    public static final Api a_4 = new Api("AppIndex.API");

    private a() {
    }
}
