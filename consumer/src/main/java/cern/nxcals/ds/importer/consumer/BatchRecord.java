package cern.nxcals.ds.importer.consumer;

import java.io.Serializable;

/**
 * One record of a batch, tagged with the id of the batch it belongs to.
 */
public interface BatchRecord<T> {

    /**
     * The publisher uses this id to find the batch's counter and future.
     */
    Serializable getBatchId();

    T getData();
}
