/*
 * Wraps four Micrometer counters that DefaultNxcalsPublisher bumps at each stage: batches
 * accepted, records sent, records retried and records confirmed.
 */
package cern.nxcals.ds.importer.consumer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

@Component
public class PublisherStatsCollector {

    /**
     * Shared meter name; the counters here and the channel-size gauge in the configuration differ
     * only by their tags.
     */
    public static final String WINCCOA_CONSUMER_METRIC = "winccoa.consumer";

    private final Counter batchCounter;
    private final Counter sendRecordsCounter;
    private final Counter retryRecordsCounter;
    private final Counter sentRecordsCounter;

    public PublisherStatsCollector(MeterRegistry registry) {
        // Each counter is told apart by one tag pair, here batch=counter and below records=send,
        // records=retried and records=sent; registering the same name and tags again returns the
        // same counter.
        this.batchCounter = registry.counter(WINCCOA_CONSUMER_METRIC, "batch", "counter");
        this.sendRecordsCounter = registry.counter(WINCCOA_CONSUMER_METRIC, "records", "send");
        this.retryRecordsCounter = registry.counter(WINCCOA_CONSUMER_METRIC, "records", "retried");
        this.sentRecordsCounter = registry.counter(WINCCOA_CONSUMER_METRIC, "records", "sent");
    }

    /**
     * Package-private, so only code in this package can update the metrics.
     */
    void batch() {
        this.batchCounter.increment();
    }

    void sendRecord() {
        this.sendRecordsCounter.increment();
    }

    void retryRecord() {
        this.retryRecordsCounter.increment();
    }

    void sentRecord() {
        this.sentRecordsCounter.increment();
    }
}
