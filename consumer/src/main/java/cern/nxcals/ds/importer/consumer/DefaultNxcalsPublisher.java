/*
 * Accepts batches of records, queues them on a channel and, from a once-a-second reader thread,
 * hands the records to the NXCALS publisher, draining at most as many as the NXCALS executor queue
 * can still take; one future is completed per batch. send() registers a future and a
 * pending-record counter, both keyed by batch id, before putting the batch into the channel, and
 * readAndPublish() drains records and publishes each one asynchronously. Outcomes are handled on
 * the ingestion handler. Each success decrements the batch counter, and the last one completes the
 * future. A retryable failure puts the record back into the channel, while a non-retryable one
 * completes the future with an exception and drops the batch's tracking.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * NxcalsPublisher that publishes the records into a blocking queue, then gets them from the queue asynchronously (by
 * scheduled task) and publishes them to the NXCALS ingestion API
 */
@Component
public class DefaultNxcalsPublisher implements NxcalsPublisher<BatchDataX> {
    private static final Logger log = LoggerFactory.getLogger(DefaultNxcalsPublisher.class);

    /**
     * Future returned by send() for each batch still in flight, keyed by batch id; its entry is
     * removed when the last record succeeds or when any record fails non-retryably, and only then
     * can the id be sent again.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> batchTasks = new ConcurrentHashMap<>();
    /**
     * Counts records of each batch not yet confirmed; it is created in send() before the batch
     * enters the channel, so a completion finds it missing only once the batch has failed.
     */
    private final Map<Serializable, AtomicInteger> batchRecordsToProcess = new ConcurrentHashMap<>();
    /**
     * A single thread, so scheduled reads never overlap and each drain finishes before the next
     * one starts.
     */
    private final ScheduledExecutorService channelReader = Executors.newScheduledThreadPool(1,
            Utils.createThreadFactory("channelReader-%d"));
    private final Publisher<ImmutableData> nxcalsPublisher;
    private final Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel;
    private final Supplier<Integer> drainSizeSupplier;
    private final Executor nxcalsExecutor;
    private final Executor ingestionHandler;
    private final PublisherStatsCollector statsCollector;

    public DefaultNxcalsPublisher(
            Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel,
            Publisher<ImmutableData> nxcalsPublisher,
            @Qualifier("nxcalsExecutorQueueRemainingSizeSupplier") Supplier<Integer> drainSizeSupplier,
            @Qualifier("nxcalsExecutor") Executor nxcalsExecutor,
            @Qualifier("nxcalsHandler") Executor ingestionHandler,
            PublisherStatsCollector statsCollector) {
        this.nxcalsPublisher = Objects.requireNonNull(nxcalsPublisher);
        this.channel = Objects.requireNonNull(channel);
        this.drainSizeSupplier = drainSizeSupplier;
        this.nxcalsExecutor = nxcalsExecutor;
        this.ingestionHandler = ingestionHandler;
        this.statsCollector = statsCollector;
    }

    @Override
    public CompletableFuture<BatchPublicationResult> send(BatchDataX dataList) throws InterruptedException {
        Objects.requireNonNull(dataList);
        CompletableFuture<BatchPublicationResult> task = new CompletableFuture<>();
        final Serializable batchId = dataList.getId();
        // An empty or null record list completes at once with no exception and is never
        // registered, so it needs no counter and cannot clash with a pending id.
        if (CollectionUtils.isEmpty(dataList.getData())) {
            log.info("No data found to be sent inside the batch: {}", batchId);
            task.complete(new BatchPublicationResult(batchId, null));
            return task;
        }
        // putIfAbsent makes the duplicate check atomic: a second send() with the id of a batch
        // that is still pending throws, and the first batch's future stays registered untouched.
        CompletableFuture<BatchPublicationResult> existingTask = batchTasks.putIfAbsent(batchId, task);
        if (existingTask != null) {
            throw new IllegalStateException(
                    "Cannot process batch as there's already an unprocessed batch with the same id: " + batchId);
        }
        this.statsCollector.batch();
        batchRecordsToProcess.put(batchId, new AtomicInteger(dataList.getData().size()));
        // May block the caller, since the channel put can throw InterruptedException.
        channel.put(dataList);
        return task;
    }


    /**
     * Starts a scheduled executor to read data from the channel and publish them to the NXCALS.
     */
    @PostConstruct
    public void start() {
        // Runs at a fixed rate of once per second, starting immediately; the catch keeps the
        // schedule alive, because a ScheduledExecutorService stops repeating a task once a run
        // throws.
        channelReader.scheduleAtFixedRate(() -> {
            try {
                readAndPublish();
            } catch (Exception e) {
                // this must not happen, merely a guard. Let's log it as error and cross fingers!
                log.error("This must not happen! Exception while reading from the channel", e);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        // Stops further reads; records already handed to the executors are not awaited here.
        channelReader.shutdown();
    }

    @VisibleForTesting
    void readAndPublish() {
        List<BatchRecordDataX> toTransfer = new LinkedList<>();
        // The supplier reports how many more tasks the NXCALS executor queue can take, so the
        // drained records should fit without rejection; for example, with capacity 100000 and
        // 30000 tasks queued, at most 70000 records are drained in this run.
        Integer drainSize = drainSizeSupplier.get();
        final int toTransferSize = channel.drainTo(toTransfer, drainSize);
        log.debug("Publishing {} records to NXCALS", toTransferSize);
        for (BatchRecordDataX record : toTransfer) {
            publishToNxcals(record);
        }
    }

    private void publishToNxcals(BatchRecordDataX record) {
        statsCollector.sendRecord();
        try {
            // The publication is passed nxcalsExecutor, while the completion callback runs on
            // ingestionHandler, so bookkeeping and retries stay off the publishing threads.
            nxcalsPublisher.publishAsync(record.getData(), nxcalsExecutor).whenCompleteAsync((result, e) -> {
                if (e != null) {
                    log.warn("Got exception while publishing to NXCALS {}", e);
                    handleException(record, e);
                } else {
                    log.trace("Record {} sucessfully sent to NXCALS", record);
                    markRecordAsSent(record);
                }
            }, ingestionHandler);
        } catch (RejectedExecutionException e) { // must not happen as long as you provide the proper supplier
            log.error("Request has been rejected, retrying (this must not happen as long as the drain size "
                    + "supplier is properly implemented!)", e);
            ingestionHandler.execute(() -> republish(record));
        }
    }

    /**
     * Wraps the single record in a one-record batch under its original batch id and puts it back
     * into the channel, so a later drain publishes it again; the batch counter is neither reset
     * nor decremented, so the batch still waits for this record.
     */
    private void republish(BatchRecordDataX record) {
        statsCollector.retryRecord();
        try {
            channel.put(new BatchDataX(record.getBatchId(), Collections.singletonList(record.getData())));
        } catch (InterruptedException e) {
            log.error("Interrupted while republishing to NXCALS", e);
            // Restores the interrupt flag before failing, so code higher up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalThreadStateException(e.getMessage());
        }
    }

    private void markRecordAsSent(BatchRecord record) {
        statsCollector.sentRecord();
        Serializable batchId = record.getBatchId();
        // Example: a three-record batch starts at 3, and successes bring it to 2, 1, then 0; only
        // that last success removes both map entries and completes the future. A missing counter
        // means the batch already failed, and the success is ignored.
        AtomicInteger counter = batchRecordsToProcess.get(batchId);
        if (counter != null && counter.decrementAndGet() == 0) {
            log.debug("Batch {} fully processed", batchId);
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            task.complete(new BatchPublicationResult(batchId, null));
        }
    }

    private void handleException(BatchRecordDataX record, Throwable e) {
        Serializable batchId = record.getBatchId();
        // A retryable error puts the record back without touching the counter or the future.
        if (canRePublishFor(e)) {
            log.debug("Republishing data to NXCALS for batch {} due to {}", batchId, e);
            republish(record);
        } else {
            // One non-retryable record fails the whole batch and drops its tracking. If other
            // records of that batch finish or fail later, they find no counter and no task.
            log.error("Cannot republish data to NXCALS for batch {} due to ", batchId, e);
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            // Null when an earlier failing record of the same batch already completed the future.
            if (task == null) {
                return;
            }
            ImmutableData data = record.getData();
            // The message names the record's variable_name entry and its INT64 timestamp entry,
            // and keeps the original error as the cause.
            task.complete(new BatchPublicationResult(batchId, new RuntimeException(
                    String.format("Cannot send data for %s at %d due to %s",
                            data.getEntry("variable_name").get(),
                            data.getEntry("timestamp").getAs(EntryType.INT64),
                            e.getMessage()), e)));
        }
    }

    private boolean canRePublishFor(Throwable e) {
        // Walks the whole cause chain, so a wrapper such as a CompletionException around an
        // IllegalArgumentException still counts as non-retryable; any other error is retried, with
        // no retry limit in this class.
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof IllegalRecordRuntimeException
                    || cause instanceof IllegalStateException
                    || cause instanceof IllegalArgumentException) {
                return false;
            }
            cause = cause.getCause();
        }
        return true;
    }
}
