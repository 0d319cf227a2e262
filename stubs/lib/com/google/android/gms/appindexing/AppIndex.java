// Stand-in for Google Play services app indexing (Google service): the API token, inert.
package com.google.android.gms.appindexing;

public final class AppIndex {

    public static final Object API = new Object();
}
