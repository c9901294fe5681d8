/*
 * Tests that DataProcessor splits one batch into sub-batches of at most the set size and publishes
 * each through the mocked publisher. It completes the result for the batch's own id only once
 * every sub-batch has answered, and one failing sub-batch is enough to fail it. The mock records
 * each sub-batch's size and returns one pending future per sub-batch id. Each test completes those
 * futures by hand to drive the processor, then checks that its per-id bookkeeping is emptied.
 */
package cern.nxcals.ds.importer.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class DataProcessorTest {
    @SuppressWarnings("unchecked")
    private final NxcalsPublisher<BatchDataX> publisher = mock(NxcalsPublisher.class);
    private final DataProcessor processor = new DataProcessor(publisher);
    /**
     * Keyed by sub-batch id in send order, so the tests can pick the first sub-batch or the last
     * one; computeIfAbsent hands the same pending future back if an id is sent twice.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> sent = new LinkedHashMap<>();
    private final List<Integer> sentSizes = new ArrayList<>();

    @BeforeEach
    void recordSubBatches() throws InterruptedException {
        // With a size of 2, five records go out as 2, 2 and 1, which the first test expects.
        processor.setBatchSize(2);
        when(publisher.send(any())).thenAnswer(invocation -> {
            BatchDataX subBatch = invocation.getArgument(0);
            sentSizes.add(subBatch.getData().size());
            return sent.computeIfAbsent(subBatch.getId(), id -> new CompletableFuture<>());
        });
    }

    @Test
    void completesDataIdOnceAllSubBatchesArePublished() {
        CompletableFuture<BatchPublicationResult> result = processor.process(data(5));
        assertEquals(List.of(2, 2, 1), sentSizes);

        List<Serializable> ids = new ArrayList<>(sent.keySet());
        for (Serializable id : ids.subList(0, 2)) {
            sent.get(id).complete(new BatchPublicationResult(id, null));
        }
        // Two of three sub-batches answered is not enough for the result of data id 7 to be done.
        assertFalse(result.isDone());

        sent.get(ids.get(2)).complete(new BatchPublicationResult(ids.get(2), null));
        // The result carries the original batch id 7, not the id of any sub-batch.
        assertEquals(7, result.join().getBatchId());
        assertNull(result.join().getCause());
        // After the batch is resolved its entry must be gone, and the second test checks the same
        // after a failure.
        assertTrue(subBatchesLeft().isEmpty());
    }

    @Test
    void failsDataIdWhenOneSubBatchFails() {
        CompletableFuture<BatchPublicationResult> result = processor.process(data(5));
        // The first sub-batch sent fails while the other two stay pending, yet the result must
        // already be done.
        Serializable failedId = sent.keySet().iterator().next();
        RuntimeException cause = new RuntimeException("refused");

        sent.get(failedId).complete(new BatchPublicationResult(failedId, cause));

        // assertSame shows that the sub-batch's own exception reaches the batch result as it is,
        // not wrapped.
        assertSame(cause, result.join().getCause());
        assertTrue(subBatchesLeft().isEmpty());
    }

    @Test
    void completesBatchWithoutDataAtOnce() {
        // Null data gives no sub-batch to wait for, so join returns at once with no cause.
        assertNull(processor.process(new BatchDataX(7, null)).join().getCause());
    }

    private Map<?, ?> subBatchesLeft() {
        // Reads the private field by its name, so renaming that field in DataProcessor breaks
        // these tests.
        return (Map<?, ?>) ReflectionTestUtils.getField(processor, "subBatchesByDataId");
    }

    private static BatchDataX data(int size) {
        // Every record is the same single-entry record; only the count matters for the split.
        return new BatchDataX(7, Collections.nCopies(size, ImmutableData.builder().add("value", 1.0).build()));
    }
}
