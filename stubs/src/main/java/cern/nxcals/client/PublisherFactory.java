// Stand-in for the outside ingestion client: its publishers stand in for the ingestion service. They
// check each converted record for the fields the service needs and log it instead of sending it.
package cern.nxcals.client;

import cern.cmw.datax.Entry;
import cern.cmw.datax.ImmutableData;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PublisherFactory {
    private static final String[] REQUIRED_FIELDS = {"variable_name", "timestamp"};

    private PublisherFactory() {
    }

    public static PublisherFactory newInstance() {
        return new PublisherFactory();
    }

    public <V> Publisher<V> createPublisher(String system, Function<V, ImmutableData> converter) {
        Logger log = LoggerFactory.getLogger(Publisher.class.getName() + "." + system);
        return new Publisher<V>() {
            @Override
            public Result publish(V value) {
                ImmutableData data = converter.apply(value);
                for (String field : REQUIRED_FIELDS) {
                    Entry entry = data.getEntry(field);
                    if (entry == null || entry.get() == null) {
                        throw new IllegalRecordRuntimeException("Record " + data + " has no " + field);
                    }
                }
                log.info("Published {}", data);
                return new Result() {
                };
            }

            @Override
            public CompletableFuture<Result> publishAsync(V value) {
                return CompletableFuture.supplyAsync(() -> publish(value));
            }

            @Override
            public CompletableFuture<Result> publishAsync(V value, Executor executor) {
                return CompletableFuture.supplyAsync(() -> publish(value), executor);
            }

            @Override
            public void close() {
            }
        };
    }
}
