// Stand-in for Google Play services' ConnectionResult (not served by any registry): what
// GoogleApiClient.OnConnectionFailedListener.onConnectionFailed receives. The stand-in client's
// connections never fail, so the app reads nothing from it.
package com.google.android.gms.common;

/**
 * Empty here; the library's ConnectionResult carries an error code and a resolution.
 */
public final class ConnectionResult {
}
