// Stand-in for the Uber SDK (a ride service; not served by any registry): a session that uses the
// configuration's server token.
package com.uber.sdk.rides.client;

public class ServerTokenSession {
    private final SessionConfiguration configuration;

    public ServerTokenSession(SessionConfiguration configuration) {
        this.configuration = configuration;
    }

    public SessionConfiguration getSessionConfiguration() {
        return configuration;
    }
}
