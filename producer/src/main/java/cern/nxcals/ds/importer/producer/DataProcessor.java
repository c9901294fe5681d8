package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Handles data publication. When the size of data is larger than the batch size, the data
 * is split in several batches.
 * The publication is asynchronous and returns a {@link CompletableFuture} on which to wait to hear back that
 * the publication is done.
 */
@Component
public class DataProcessor {
    private static final Logger log = LoggerFactory.getLogger(DataProcessor.class);
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> resultMap = new ConcurrentHashMap<>();
    private final Map<Serializable, Set<Serializable>> subBatchesByDataId = new ConcurrentHashMap<>();
    private final NxcalsPublisher<BatchDataX> publisher;
    @Value("${winccoa.producer.batch.size:1000}")
    private int batchSize;

    public DataProcessor(NxcalsPublisher<BatchDataX> publisher) {
        this.publisher = publisher;
    }

    /**
     * Takes an instance of BatchDataX to publish.
     * This processing is run in async mode.
     *
     * @param batch instance of {@link BatchDataX} to publish
     * @return a CompletableFuture that here holds a {@link BatchPublicationResult}
     * and the completion of the {@link CompletableFuture} means that this {@link BatchDataX} was published.
     */
    public CompletableFuture<BatchPublicationResult> process(BatchDataX batch) {
        Serializable dataId = batch.getId();
        log.debug("Processing {} items for batch id: {}", CollectionUtils.size(batch.getData()), dataId);
        // Empty or null data completes at once with no cause and never touches the maps.
        if (CollectionUtils.isEmpty(batch.getData())) {
            return CompletableFuture.completedFuture(new BatchPublicationResult(dataId, null));
        }

        CompletableFuture<BatchPublicationResult> result = new CompletableFuture<>();
        // The future is registered before any sub-batch is sent, so a fast acknowledgement always
        // finds it in the map.
        resultMap.put(dataId, result);
        List<BatchDataX> subBatches = createDataBatches(batch.getData());
        try {
            Set<Serializable> subBatchIds = ConcurrentHashMap.newKeySet();
            // Each sub-batch publishes under its own random id, so the set tracks which ids still
            // have to be acknowledged before the whole data id can complete.
            subBatchIds.addAll(subBatches.stream().map(BatchData::getId).collect(Collectors.toSet()));
            // The id set is stored before the first send, or an early callback would find no entry
            // and be dropped with a warning.
            subBatchesByDataId.put(dataId, subBatchIds);

            for (BatchDataX subBatch : subBatches) {
                publisher.send(subBatch)
                        .thenAccept(publicationResult -> this.dataBatchProcessed(dataId, publicationResult));
            }
        } catch (InterruptedException e) {
            log.error("Interrupted exception sending data [{}] sub batches", dataId, e);
            Thread.currentThread().interrupt();
            // A failed sub-batch may already have completed the future and removed it from the map;
            // completing it again does nothing. Sub-batches already sent may still call back.
            resultMap.remove(dataId);
            subBatchesByDataId.remove(dataId);
            result.complete(new BatchPublicationResult(dataId, e));
        }
        return result;
    }

    private List<BatchDataX> createDataBatches(Collection<ImmutableData> allData) {
        List<BatchDataX> batchList = new ArrayList<>();
        // With a batch size of 1000, 2500 items give three sub-batches of 1000, 1000 and 500; the
        // size must be positive.
        for (List<ImmutableData> data : ListUtils.partition(new ArrayList<>(allData), batchSize)) {
            BatchDataX batch = new BatchDataX(UUID.randomUUID(), data);
            batchList.add(batch);
        }
        return batchList;
    }

    private void dataBatchProcessed(Serializable dataId, BatchPublicationResult result) {
        log.debug("Finishing batch {} with exception [{}] for dataId: {}", result.getBatchId(), result.getCause(), dataId);
        Set<Serializable> batchIds = subBatchesByDataId.get(dataId);
        if (batchIds == null) {
            //An error was raised processing another sub batch
            log.warn("Cannot find sub batches defined for data id: {}", dataId);
            return;
        }
        // Once the set is empty, the result's cause is still passed to the future, so a late
        // failure after success is not recorded.
        if (!batchIds.isEmpty()) {
            if (result.getCause() == null) {
                batchIds.remove(result.getBatchId());
            } else {
                // One failed sub-batch empties the set, so the data id completes at once with that
                // cause and later acknowledgements find nothing left to remove.
                batchIds.clear();
            }
        }
        if (batchIds.isEmpty()) {
            log.debug("Finishing all batches for data id [{}]", dataId);
            subBatchesByDataId.remove(dataId);
            // Removing the future means only the first caller to reach an empty set completes it;
            // later callbacks get null and do nothing.
            CompletableFuture<BatchPublicationResult> handler = resultMap.remove(dataId);
            if (handler != null) {
                //if handler is null it means the processing was already finished in an error
                handler.complete(new BatchPublicationResult(dataId, result.getCause()));
            }
        }
    }

    @VisibleForTesting
    void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
