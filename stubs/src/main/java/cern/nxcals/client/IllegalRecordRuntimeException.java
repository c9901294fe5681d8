// Stand-in for the outside ingestion client: a record the ingestion service refuses for good.
package cern.nxcals.client;

public class IllegalRecordRuntimeException extends RuntimeException {
    public IllegalRecordRuntimeException(String message) {
        super(message);
    }
}
