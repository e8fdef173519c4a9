// Stand-in for the Uber SDK (a ride service; not served by any registry): an error answer of the
// ride service.
package com.uber.sdk.rides.client.error;

public class ApiError {
    private final String message;

    /**
     * Holds only a message; the Uber SDK's ApiError carries the response's client errors.
     */
    public ApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApiError{" + message + "}";
    }
}
