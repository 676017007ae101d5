/*
 * Checked exception that keeps its own message, wrapped exception and status instead of handing
 * them to Exception, so getMessage is overridden to return the stored message.
 */
package com.pb.spectrum.discovery.metadatacollector.exception;

/**
 * Exception to be thrown when Discovery is aborted
 */
public class DiscoveryAbortException extends Exception {

    private String message;
    private Exception exception;
    private String status;
   
    /**
     * Leaves message null, so getMessage returns null.
     */
    public DiscoveryAbortException() {
        super();
    }

    public DiscoveryAbortException(String message) {
        this.message = message;
    }

    /**
     * The exception is not passed to super, so getCause stays null and stack traces do not chain
     * it; read it through getException.
     */
    public DiscoveryAbortException(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public DiscoveryAbortException(String message, String status) {
        this.message = message;
        this.status = status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
    
    public String getStatus() {
        return status;
    }

}
