package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchData;

/**
 * Converts a batch of source data into a batch of the data to publish, under the same id.
 */
public interface BatchConverter<S, T> {

    /**
     * Publication results are keyed by the returned id, so it must be unique among batches in
     * flight.
     */
    BatchData<T> apply(BatchData<S> batchData);
}
