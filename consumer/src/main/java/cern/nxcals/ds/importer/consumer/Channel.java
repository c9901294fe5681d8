package cern.nxcals.ds.importer.consumer;

import cern.nxcals.ds.importer.common.model.BatchData;

import java.util.Collection;

/**
 * Takes whole batches in and hands their records out one by one.
 *
 * @param <T> type of the records' data
 * @param <B> type of the batches put in
 * @param <R> type of the records drained
 */
public interface Channel<T, B extends BatchData<T>, R extends BatchRecord<T>> {

    /**
     * Puts every record of the batch, waiting while the channel is full.
     */
    void put(B batch) throws InterruptedException;

    /**
     * Moves at most maxElements records into the collection, without waiting.
     *
     * @return the number of records moved
     */
    int drainTo(Collection<? super R> collection, int maxElements);
}
