package cern.nxcals.ds.importer.common;

import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes a batch asynchronously; the returned future completes once the whole batch is published or has failed.
 */
public interface NxcalsPublisher<T> {

    /**
     * This can block while the batch is handed over, which is why it declares
     * InterruptedException.
     */
    CompletableFuture<BatchPublicationResult> send(T data) throws InterruptedException;
}
