/*
 * Splits each batch into records tagged with the batch id and queues them, so that readers drain
 * records, not batches, in queue order.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchDataX;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/**
 * Channel over a blocking queue that holds one {@link BatchRecordDataX} per record of the batches put in.
 */
public class BlockingQueueChannel implements Channel<ImmutableData, BatchDataX, BatchRecordDataX> {
    private final BlockingQueue<BatchRecordDataX> queue;

    public BlockingQueueChannel(BlockingQueue<BatchRecordDataX> queue) {
        this.queue = Objects.requireNonNull(queue);
    }

    @Override
    public void put(BatchDataX batch) throws InterruptedException {
        for (ImmutableData data : batch.getData()) {
            // Each put waits while the queue is full, and an interrupt partway through leaves the
            // batch's earlier records queued.
            queue.put(new BatchRecordDataX(batch.getId(), data));
        }
    }

    @Override
    public int drainTo(Collection<? super BatchRecordDataX> collection, int maxElements) {
        // Returns at once, with 0 when the queue is empty.
        return queue.drainTo(collection, maxElements);
    }
}
