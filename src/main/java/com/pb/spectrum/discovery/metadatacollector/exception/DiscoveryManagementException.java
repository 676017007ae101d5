package com.pb.spectrum.discovery.metadatacollector.exception;

/**
 * Exception to be thrown when a discovery request cannot be carried out
 */
public class DiscoveryManagementException extends Exception {

    /**
     * The message is kept here, not passed to super. The wrapped exception is read through
     * getException, not getCause.
     */
    private String message;
    private Exception exception;

    public DiscoveryManagementException(String message) {
        this.message = message;
    }

    public DiscoveryManagementException(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

}
