// Stand-in for the metadata store's exception for a failed store call, with the search server's error code.
package com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector;

public class StoreConnectionException extends Exception {

    public enum ERROR_CODE {
        IndexNotFoundException(404);

        private final int errorCode;

        ERROR_CODE(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final int errorCode;

    public StoreConnectionException(String message, ERROR_CODE errorCode) {
        super(message);
        this.errorCode = errorCode.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
