// Stand-in for the outside ingestion client: publishes values of one system.
package cern.nxcals.client;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface Publisher<V> extends Closeable {
    Result publish(V value);

    CompletableFuture<Result> publishAsync(V value);

    CompletableFuture<Result> publishAsync(V value, Executor executor);
}
