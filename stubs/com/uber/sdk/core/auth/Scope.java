// Stand-in for the Uber SDK (a ride service; not served by any registry): the access a session
// asks for.
package com.uber.sdk.core.auth;

public enum Scope {
    /**
     * Only RIDE_WIDGETS is defined here; the Uber SDK's Scope also has PROFILE, HISTORY and
     * others.
     */
    RIDE_WIDGETS
}
