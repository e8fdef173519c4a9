// Stand-in for the Uber SDK (a ride service; not served by any registry): the app's client id,
// server token and scopes.
package com.uber.sdk.rides.client;

import com.uber.sdk.core.auth.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SessionConfiguration {
    private final String clientId;
    private final String serverToken;
    private final List<Scope> scopes;

    private SessionConfiguration(Builder builder) {
        this.clientId = builder.clientId;
        this.serverToken = builder.serverToken;
        this.scopes = builder.scopes;
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerToken() {
        return serverToken;
    }

    @Override
    public String toString() {
        return "SessionConfiguration{clientId=" + clientId + ", scopes=" + scopes + "}";
    }

    public static class Builder {
        private String clientId;
        private String serverToken;
        private List<Scope> scopes = new ArrayList<Scope>();

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setServerToken(String serverToken) {
            this.serverToken = serverToken;
            return this;
        }

        public Builder setScopes(Collection<Scope> scopes) {
            this.scopes = new ArrayList<Scope>(scopes);
            return this;
        }

        public SessionConfiguration build() {
            if (clientId == null) {
                throw new NullPointerException("Client ID must be set");
            }
            return new SessionConfiguration(this);
        }
    }
}
