// Stand-in for the host platform's exception for a connection that cannot be opened.
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionException extends Exception {

    public ResourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
