/*
 * Drives DefaultNxcalsPublisher by hand with a mocked Publisher. Each send puts a batch's records
 * into a 100-slot BlockingQueueChannel and returns the batch future, and each readAndPublish call
 * drains records and publishes them asynchronously. The tests check five cases: the future
 * completes only after every record is confirmed, a failed record is published again, and an
 * IllegalRecordRuntimeException anywhere in the cause chain fails the batch at once. A batch id
 * still in flight is refused, and an empty batch completes at once.
 */
package cern.nxcals.ds.importer.consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultNxcalsPublisherTest {
    private final ExecutorService nxcalsExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService ingestionHandler = Executors.newSingleThreadExecutor();
    @SuppressWarnings("unchecked")
    private final Publisher<ImmutableData> publisher = mock(Publisher.class);
    private final Result result = mock(Result.class);
    private final DefaultNxcalsPublisher nxcalsPublisher = new DefaultNxcalsPublisher(
            new BlockingQueueChannel(new ArrayBlockingQueue<>(100)), publisher, () -> 100,
            nxcalsExecutor, ingestionHandler, new PublisherStatsCollector(new SimpleMeterRegistry()));

    @AfterEach
    void stopExecutors() {
        // shutdownNow interrupts the pools' threads so that they do not outlive the test.
        nxcalsExecutor.shutdownNow();
        ingestionHandler.shutdownNow();
    }

    @Test
    void completesBatchOnlyAfterEveryRecordIsConfirmed() throws Exception {
        CompletableFuture<Result> first = new CompletableFuture<>();
        CompletableFuture<Result> second = new CompletableFuture<>();
        // Successive publish calls take these futures in turn: first for record a, second for
        // record b.
        when(publisher.publishAsync(any(), any())).thenReturn(first, second);

        CompletableFuture<BatchPublicationResult> task = nxcalsPublisher.send(batch(1, "a", "b"));
        // This one pass publishes both records, since no further pass runs before second
        // completes.
        nxcalsPublisher.readAndPublish();
        first.complete(result);
        // Gives the completion callbacks time to run, so a false isDone shows that the batch still
        // waits for the second record.
        Thread.sleep(100);
        assertFalse(task.isDone());

        second.complete(result);
        assertNull(task.get(5, TimeUnit.SECONDS).getCause());
    }

    @Test
    void republishesRecordAfterRetryableError() throws Exception {
        // The first attempt fails with a plain RuntimeException, and two publish calls show that
        // the record was sent again.
        when(publisher.publishAsync(any(), any())).thenReturn(
                CompletableFuture.failedFuture(new RuntimeException("timeout")),
                CompletableFuture.completedFuture(result));

        CompletableFuture<BatchPublicationResult> task = nxcalsPublisher.send(batch(1, "a"));
        publishUntilDone(task);

        assertNull(task.get().getCause());
        verify(publisher, times(2)).publishAsync(any(), any());
    }

    @Test
    void failsBatchAtOnceOnIllegalRecordInCauseChain() throws Exception {
        // The refusal sits one level down in the cause chain, and b's future never completes, so
        // the batch can only finish through a's failure.
        when(publisher.publishAsync(any(), any())).thenReturn(
                CompletableFuture.failedFuture(new RuntimeException("wrapped",
                        new IllegalRecordRuntimeException("refused"))),
                new CompletableFuture<>());

        CompletableFuture<BatchPublicationResult> task = nxcalsPublisher.send(batch(1, "a", "b"));
        publishUntilDone(task);

        String message = task.get().getCause().getMessage();
        // Here a and 0 are the variable_name and timestamp that batch() gives the first record.
        assertTrue(message.startsWith("Cannot send data for a at 0 due to"), message);
        verify(publisher, times(2)).publishAsync(any(), any());
    }

    @Test
    void refusesBatchWhoseIdIsStillInFlight() throws Exception {
        // A future that never completes keeps batch 1 in flight.
        when(publisher.publishAsync(any(), any())).thenReturn(new CompletableFuture<>());
        nxcalsPublisher.send(batch(1, "a"));

        assertThrows(IllegalStateException.class, () -> nxcalsPublisher.send(batch(1, "b")));
    }

    @Test
    void completesEmptyBatchAtOnce() throws Exception {
        // A batch with no records has nothing to wait for.
        CompletableFuture<BatchPublicationResult> task = nxcalsPublisher.send(batch(1));

        assertTrue(task.isDone());
        assertNull(task.get().getCause());
    }

    /**
     * Makes up to 100 passes, 50 ms apart, so the test does not depend on how many passes
     * publication takes.
     */
    private void publishUntilDone(CompletableFuture<?> task) throws InterruptedException {
        for (int i = 0; i < 100 && !task.isDone(); i++) {
            nxcalsPublisher.readAndPublish();
            Thread.sleep(50);
        }
    }

    /**
     * Record i gets variable_name names[i] and timestamp i, so batch(1, "a") yields a at 0.
     */
    private static BatchDataX batch(int id, String... names) {
        List<ImmutableData> records = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            records.add(ImmutableData.builder().add("variable_name", names[i]).add("timestamp", (long) i).build());
        }
        return new BatchDataX(id, records);
    }
}
