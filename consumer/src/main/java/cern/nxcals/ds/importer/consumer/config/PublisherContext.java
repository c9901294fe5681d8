/*
 * Spring configuration that builds what DefaultNxcalsPublisher is wired from. It provides a
 * bounded channel whose size is exported as a gauge, and a NXCALS publisher chosen by profile: a
 * logging fake for "local" and the real client for "nxcals-pro" and "nxcals-testbed". It also
 * provides the publishing executor with its bounded queue, a supplier of that queue's free
 * capacity, and the executor that handles outcomes. The supplier and the executor share one queue
 * bean, which is how the reader limits each drain to what the executor can accept.
 */
package cern.nxcals.ds.importer.consumer.config;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.PublisherFactory;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.consumer.BatchRecordDataX;
import cern.nxcals.ds.importer.consumer.BlockingQueueChannel;
import cern.nxcals.ds.importer.consumer.Channel;
import cern.nxcals.ds.importer.consumer.PublisherStatsCollector;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class PublisherContext {
    private static final Logger log = LoggerFactory.getLogger(PublisherContext.class);


    @Value("${nxcals.publisher.blocking.channel.size:50000}")
    private int blockingChannelSize;
    /**
     * Has no default, so startup fails if the property is not set.
     */
    @Value("${nxcals.publisher.datasource.system}")
    private String nxcalsSystem;
    @Value("${nxcals.publisher.threads.count:10}")
    private int nxcalsExecutorNumberOfThreads;
    @Value("${nxcals.publisher.queue.size:100000}")
    private int nxcalsExecutorQueueSize;
    @Value("${nxcals.publisher.handler.threads.count:2}")
    private int nxcalsHandlerNumberOfThreads;

    @Bean
    public Channel<ImmutableData, BatchDataX, BatchRecordDataX> blockingBoundedQueueWithMetrics(MeterRegistry registry) {
        // Holds at most blockingChannelSize records, 50000 by default.
        BlockingQueue<BatchRecordDataX> actualQueue = new ArrayBlockingQueue<>(blockingChannelSize);
        // Registers a gauge of the queue's size tagged channel=size and returns the same queue, so
        // the channel keeps a strong reference to the object the gauge watches.
        BlockingQueue<BatchRecordDataX> registered = registry.gaugeCollectionSize(
                PublisherStatsCollector.WINCCOA_CONSUMER_METRIC, Tags.of("channel", "size"), actualQueue);
        return new BlockingQueueChannel(registered);
    }

    /**
     * A simple fake publisher, used in the "local" Spring Profile. Logs everything to TRACE level.
     */
    @Bean
    @Profile("local")
    public Publisher<ImmutableData> fakePublisher() {
        return new Publisher<ImmutableData>() {
            // One shared empty result returned by every fake call.
            private final Result RESULT = new Result() {
            };

            @Override
            public Result publish(ImmutableData reading) {
                log.trace("Fake publication of {}", reading);
                return RESULT;
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData reading) {
                log.trace("Fake publication of {}", reading);
                return CompletableFuture.completedFuture(RESULT);
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData reading, Executor executor) {
                log.trace("Fake publication of {}", reading);
                return CompletableFuture.completedFuture(RESULT);
            }

            public void close() throws IOException {

            }
        };
    }

    /**
     * The actual NXCALS publisher
     */
    @Bean
    @Profile({"nxcals-pro", "nxcals-testbed"})
    public Publisher<ImmutableData> nxcalsPublisher() {
        // Records are already ImmutableData, so the identity function is the converter.
        return PublisherFactory.newInstance().createPublisher(nxcalsSystem, Function.identity());
    }


    /**
     * Executor that performs the actual publication to the NXCALS API.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsExecutor() {
        // Core and maximum sizes are equal, so the pool stays at a fixed size and the two-minute
        // keep-alive never applies; when the bounded queue is full, a new task is rejected with
        // RejectedExecutionException, which the publisher catches.
        return new ThreadPoolExecutor(nxcalsExecutorNumberOfThreads, nxcalsExecutorNumberOfThreads, 2, TimeUnit.MINUTES,
                nxcalsExecutorQueue(), Utils.createThreadFactory("nxcals-executor-%d"));
    }

    @Bean
    BlockingQueue nxcalsExecutorQueue() {
        return new ArrayBlockingQueue(nxcalsExecutorQueueSize);
    }

    @Bean
    public Supplier<Integer> nxcalsExecutorQueueRemainingSizeSupplier() {
        // Because this is a @Configuration class, calling the bean method returns the same
        // singleton queue that the executor uses, so the value reflects the executor's live
        // backlog.
        return () -> nxcalsExecutorQueue().remainingCapacity();
    }

    /**
     * Handles the outcome of the publications to NXCALS and the republishing of records.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsHandler() {
        // An unbounded deque never refuses a task, and ThreadPoolExecutor only adds threads beyond
        // the core size when its queue refuses one, so outcomes are handled by the single core
        // thread in submission order.
        return new ThreadPoolExecutor(1, nxcalsHandlerNumberOfThreads, 2, TimeUnit.MINUTES,
                new LinkedBlockingDeque(), Utils.createThreadFactory("nxcals-handler-%d"));
    }
}
