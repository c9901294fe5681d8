/*
 * Checks that after a published window is confirmed, the producer's next run queries from the
 * confirmed stamp, although the metadata DAO still returns the metadata as it was loaded before
 * the confirmation. Both executors are Runnable::run, so any work handed to them runs on the test
 * thread and the test never waits. The clock is fixed so that the queried windows are in the past.
 */
package cern.nxcals.ds.importer.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class DataProducerTest {
    private static final Instant LOADED = Instant.parse("2026-01-01T00:00:00Z");
    private final MetadataDAO metadataDAO = mock(MetadataDAO.class);
    private final BatchDAO batchDAO = mock(BatchDAO.class);
    private final DataProcessor dataProcessor = mock(DataProcessor.class);

    @Test
    void keepsConfirmedStampWhenRunStartsWithMetadataLoadedBeforeConfirmation() {
        // Metadata id 1 with last-checked stamp LOADED; the DAO returns this stamp on every run.
        Metadata md = new Metadata(1, "arc", LOADED);
        when(metadataDAO.getMetadata(1)).thenReturn(List.of(md));
        CompletableFuture<BatchPublicationResult> published = new CompletableFuture<>();
        // Every processed batch gets this one future, which the test completes by hand between the
        // runs.
        when(dataProcessor.process(any())).thenReturn(published);
        // The first query gives a window that ends 300 s after LOADED. The second and every later
        // query repeat the last stub, and its cause ends the run.
        when(batchDAO.getBatchFor(any(), any(), any()))
                .thenReturn(batch(md, 1, new PublicationTime(LOADED.plusSeconds(300)), null))
                .thenReturn(batch(md, 2, PublicationTime.NONE, new RuntimeException("query failed")));
        DataProducer producer = new DataProducer(Runnable::run, Runnable::run, dataProcessor, metadataDAO,
                batchDAO, Clock.fixed(LOADED.plusSeconds(1000), ZoneOffset.UTC));
        producer.setTimeWindowSeconds(300);

        producer.collectAndProcess(1); // sends the first window, stops on the second
        published.complete(new BatchPublicationResult(1, null));
        producer.collectAndProcess(1); // still loads the stamp from before the confirmation

        ArgumentCaptor<Metadata> read = ArgumentCaptor.forClass(Metadata.class);
        // Three queries: two in the first run and one in the second, which fails again.
        verify(batchDAO, times(3)).getBatchFor(read.capture(), any(), any());
        // The query of the second run must start from LOADED+300, the end of the confirmed window,
        // not from the LOADED stamp the DAO returned.
        assertEquals(LOADED.plusSeconds(300), read.getValue().getLastCheckedUtcStamp());
    }

    private static Batch batch(Metadata md, int id, PublicationTime until, Throwable cause) {
        return Batch.builder().metadata(md).from(LOADED).batchData(new BatchData<>(id, Collections.emptyList()))
                .publicationTime(until).cause(cause).build();
    }
}
