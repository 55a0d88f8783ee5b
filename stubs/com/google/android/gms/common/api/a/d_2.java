// Stand-in for a Google Play services type, which no registry serves here.
package com.google.android.gms.common.api.a;

public interface d_2 {}
