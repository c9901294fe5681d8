package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;

import lombok.Value;

/**
 * Outcome of a batch publication; the cause is null when the batch was published.
 */
@Value
public class BatchPublicationResult {
    /**
     * The id given to send, so callers can match each result to its batch.
     */
    Serializable batchId;
    Throwable cause;
}
