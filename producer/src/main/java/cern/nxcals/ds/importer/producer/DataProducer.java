package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Class responsible for logic of sending data from QH to publisher. As publication of the data is to be async,
 * it needs to wait for the response from the target publisher to know when the data was published. When this
 * response is received, the state of the publication is updated.
 * In case the publication failed the {@link Metadata} is locked making it unusable till the problem is resolved.
 * The locked {@link Metadata} need to be removed manually from the state database.
 * <p>
 * In case that during publication other threads try to run on the same {@link Metadata} they are skipped.
 * Thread states and {@link Metadata} is kept to know when the publication is finished.
 * <p>
 * Within one iteration the data is also aligned as to make sure that published data do not overlap.
 */
@Component
public class DataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    private enum ProcessingState {
        IDLE, //not processing, but available
        SENDING_DATA, //sending data, already acquired
        SENDING_DONE  //all data sent, waiting for ack, already acquired
    }

    private final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    private final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    private final Map<Metadata, Map<PublicationTime, Batch>> metadataBatches = new ConcurrentHashMap<>();
    private final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    //Contains all metadata which are already locked
    private final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();
    /**
     * A fixed number of lazily created stripes bounds memory no matter how many metadata exist.
     */
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);
    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final MetadataDAO metadataDAO;
    private final BatchDAO batchDAO;
    private final Clock clock;
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Autowired
    public DataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor,
            DataProcessor dataProcessor, MetadataDAO metadataDAO, BatchDAO batchDAO) {
        this(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, Clock.systemDefaultZone());
    }

    @VisibleForTesting
    DataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, Clock clock) {
        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchDAO = Objects.requireNonNull(batchDAO);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Used to process data for a single group id.
     *
     * @param groupId group id of {@link Metadata} to process
     */
    public void collectAndProcess(int groupId) {
        Collection<Metadata> metadata = metadataDAO.getMetadata(groupId);
        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for group id: {}", groupId);
            return;
        }

        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(metadata, timeWindowSeconds);
        for (Metadata md : metadata) {

            //lock processing of metadata on an instance level
            if (!processingMetadata.computeIfAbsent(md, k -> new AtomicReference<>(ProcessingState.IDLE))
                    .compareAndSet(ProcessingState.IDLE, ProcessingState.SENDING_DATA)) {
                log.info("Processing of data of {} is currently ongoing", md);
                continue;
            }

            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
                // The state is reset to IDLE so the metadata can be picked up again once its lock
                // has been cleared.
                processingMetadata.get(md).set(ProcessingState.IDLE);
                continue;
            }
            // Clears a lock flag left by an earlier failed run so the send loop does not stop at
            // once.
            lockedMetadata.remove(md);
            log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());
            CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                    .thenAcceptAsync(state -> {
                        //remove from processing metadata for release
                        processingMetadata.get(md).set(state);
                        tryToFinishProcessingOf(md);
                    }, processingExecutor);
        }
    }

    /**
     * Pulls data and sends it to publish. If metadata gets locked in the middle of processing it is stopped.
     *
     * @param md      metadata to process
     * @param aligner {@link MetaDataQueryToTimeAligner} instance to align data to specific timeframes
     * @return {@link ProcessingState} of the metadata
     */
    private ProcessingState collectAndProcess(Metadata md, MetaDataQueryToTimeAligner aligner) {
        //Instant is assumed to be immutable
        Instant from = md.getLastCheckedUtcStamp();
        Instant to = aligner.getInitialToTime(md);
        Instant now = clock.instant();
        if (to.isAfter(now)) {
            log.info("Finished processing of {} until: {} as the next checked time {} is after current stamp {}",
                    md, from, to, now);
            return ProcessingState.IDLE;
        }
        //add initial entry to the timestamp map if it was not already there (to lock the stamps)
        metadataStamps.putIfAbsent(md, md.getLastCheckedUtcStamp());

        long counter = 0L;
        // Sending stops when the window reaches the present or a failed publication has marked
        // this metadata as locked.
        while (to.isBefore(clock.instant()) && !lockedMetadata.contains(md)) {
            Batch batch = getBatchFor(md, from, to);
            //TODO: In case of error we exit from processing for this group ->
            // for async processing of groups might risk data corruption
            // if the problem appears only for one device
            if (batch.inError()) {
                return ProcessingState.IDLE;
            }
            BatchDataX batchData = DefaultBatchConverter.INSTANCE.apply(batch.getBatchData());
            counter += batchData.getData().size();

            // Lets the asynchronous result handler find the metadata from the batch id alone.
            metadataByBatchId.put(batchData.getId(), md);
            // Each batch stays in this map under its publication time until it and all earlier ones are
            // acknowledged, which is what holds the metadata in SENDING_DONE.
            metadataBatches.computeIfAbsent(md, k -> new ConcurrentHashMap<>()).put(batch.getPublicationTime(), batch);
            log.debug("Sending {} records to processor for {} from {} to {}",
                    batchData.getData().size(), md, from, to);
            dataProcessor.process(batchData)
                    .thenAcceptAsync(result -> handlePublicationResult(result, batch), updateExecutor);
            // Windows are contiguous: each one starts where the last ended, and later ones are
            // plain fixed-size steps without alignment.
            from = to;
            to = aligner.getNextToTime(from);
        }
        log.info("Sent all [{}] records for {} between {} and {}", counter, md, md.getLastCheckedUtcStamp(), from);
        return ProcessingState.SENDING_DONE;
    }

    private Batch getBatchFor(Metadata md, Instant from, Instant to) {
        //Lock processing of specific metadata (not synchronized) on an application level
        try (AutoCloseableLock mdLock = getLockFor(md)) {
            // The DAO call uses a copy of the metadata carrying the last confirmed stamp, not the
            // stamp it was loaded with; it is read under the lock, so no stamp update falls between.
            return batchDAO.getBatchFor(md.checkedAt(metadataStamps.get(md)), from, to);
        }
    }

    /**
     * In case the result is an error, update the {@link Metadata} to be locked.
     * Otherwise mark the {@link Batch} as done and update the information if the last check time
     * of the {@link Metadata} information was updated.
     *
     * @param result publication result
     * @param batch  Batch to update
     */
    private void handlePublicationResult(BatchPublicationResult result, Batch batch) {
        Metadata md = metadataByBatchId.remove(result.getBatchId());
        log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());
        if (result.getCause() != null) {
            log.error("Got exception while publishing data for {}", md, result.getCause());
            // Adding to the locked set makes a still-running send loop for this metadata stop
            // after its current window.
            lockedMetadata.add(md);
            md.setLockedDue(result.getCause());
            // The lock is stored against the last confirmed stamp, so nothing after the last
            // contiguous success counts as done.
            metadataDAO.lockMetadata(md, metadataStamps.get(md));
            return;
        }
        updatePublicationStatus(batch, md);
    }

    private void updatePublicationStatus(Batch batch, Metadata md) {
        // The whole update holds the metadata's lock, so two acknowledgements handled at once never
        // record the same batches twice or move the stamp backwards.
        try (AutoCloseableLock mdLock = getLockFor(md)) {
            NavigableMap<PublicationTime, Batch> batches = new TreeMap<>(metadataBatches.get(md));
            NavigableSet<PublicationTime> publications = batches.navigableKeySet();
            //Mark all publications till given one as done, if one is missing it will not mark anything
            NavigableSet<PublicationTime> publicationsByGiven = publications.headSet(batch.getPublicationTime(), true);
            //We won't be getting anything else in the future
            publicationsByGiven.last().done();
            //Check if this publication is the one that allows to go further, as we need to start our processing
            // from the last successful point in the past
            PublicationTime finishedPublication = getFinishedPublicationTimeOf(publications);
            if (finishedPublication == null) {
                return;
            }
            Instant to = finishedPublication.getUntil();
            log.debug("Updating last logged stamp for metadata: {} to {}", md, to);
            // The stamp moves forward only while holding the same striped lock as the batch reads,
            // and the in-memory stamp is updated last.
            metadataDAO.updateMetadata(md, metadataStamps.get(md), to);
            metadataDAO.lockVariablesForChangesIfNeeded(md, to);
            // Every batch up to the finished publication is recorded, also those acknowledged while
            // an earlier one was still pending.
            batches.headMap(finishedPublication, true).values().forEach(batchDAO::updateBatchInfo);
            //update check time stamp after updates are done
            metadataStamps.merge(md, to, (o1, n) -> n);
            //make sure we clean this publication up
            metadataBatches.get(md).keySet().removeAll(publications.headSet(finishedPublication, true));
        }
        tryToFinishProcessingOf(md);
    }

    private void tryToFinishProcessingOf(Metadata md) {
        //Check if the processing state is completed and nothing is in the queue, then release and unlock metadata
        final boolean canProcessUpdate =
                processingMetadata.get(md).get() == ProcessingState.SENDING_DONE;
        if (canProcessUpdate) {
            Map<PublicationTime, Batch> batches = metadataBatches.get(md);
            // Any pending publication keeps the metadata acquired so no new run starts before all
            // acknowledgements arrive.
            if (!MapUtils.isEmpty(batches)) {
                //we still have pending things to do
                return;
            }
            Instant to = metadataStamps.get(md);

            metadataBatches.remove(md);
            metadataStamps.remove(md);
            //release and unlock metadata
            processingMetadata.get(md).set(ProcessingState.IDLE);
            log.info("Finished processing metadata of {} until: {}", md, to);
        }
    }

    private PublicationTime getFinishedPublicationTimeOf(NavigableSet<PublicationTime> publications) {
        // Returns null when the earliest publication is still pending.
        PublicationTime toUpdate = null;
        for (PublicationTime pt : publications) {
            if (!pt.isDone()) {
                break;
            }
            toUpdate = pt;
        }
        return toUpdate;
    }

    @VisibleForTesting
    void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    private AutoCloseableLock getLockFor(Object key) {
        // Striped locks map equal metadata to the same lock, and unrelated keys may share one of
        // the 1000 stripes.
        return AutoCloseableLock.getFor(metadataLocks.get(Objects.requireNonNull(key)));
    }

}
