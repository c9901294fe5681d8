/*
 * Spring configuration that exposes two thread pools as beans, one for data production and one for
 * state updates; Spring shuts each down when the context closes.
 */
package cern.nxcals.ds.importer.producer.config;

import cern.nxcals.ds.importer.common.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProducerContext {

    /**
     * Falls back to 10 threads when the property is not set.
     */
    @Value("${producer.processing.threads.count:10}")
    private int producerNumberOfThreads;

    @Bean(destroyMethod = "shutdown")
    public ExecutorService producerExecutor() {
        // Core and maximum size are equal, so the pool stays fixed in size; with the default
        // policy, a task submitted while every thread is busy and 10000 tasks are already queued
        // is rejected with RejectedExecutionException.
        return new ThreadPoolExecutor(producerNumberOfThreads, producerNumberOfThreads, 2, TimeUnit.MINUTES,
                new ArrayBlockingQueue<>(10000), Utils.createThreadFactory("data-producer-%d"));
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService stateUpdater() {
        return Executors.newFixedThreadPool(2, Utils.createThreadFactory("state-updater-%d"));
    }
}
