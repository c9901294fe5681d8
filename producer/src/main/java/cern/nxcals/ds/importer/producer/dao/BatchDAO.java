/*
 * Declares lookup of a batch of variable data for one metadata over the span from one instant
 * until another, and a call to record a batch's information back. Batch carries that data together
 * with its publication time, its start instant, an optional query duration and an optional error.
 * PublicationTime pairs the end instant with a thread-safe done flag that its equality and
 * ordering ignore.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

public interface BatchDAO {

    Batch getBatchFor(Metadata metadata, Instant from, Instant until);

    void updateBatchInfo(Batch batch);

    @Value
    @NonFinal
    @Builder
    @ToString
    @EqualsAndHashCode(of = "batchData")
    class Batch {
        @NonNull
        Metadata metadata;
        @NonNull
        BatchData<VariableData> batchData;
        @NonNull
        PublicationTime publicationTime;
        @NonNull
        Instant from;
        Duration queryTime;//for statistics, it is optional - can be null
        Throwable cause;//If batch has an error to be propagated the field can be used, if null - no error - ok

        public boolean inError() {
            return cause != null;
        }
    }

    @Value
    @NonFinal
    @EqualsAndHashCode(of = "until")
    class PublicationTime implements Comparable<PublicationTime> {
        /**
         * Shared sentinel at the epoch; calling done() on it sets the flag for every holder.
         */
        public static final PublicationTime NONE = new PublicationTime(Instant.EPOCH);
        @NonNull
        private Instant until;
        private final AtomicBoolean status = new AtomicBoolean(false);

        public void done() {
            this.status.set(true);
        }

        public boolean isDone() {
            return status.get();
        }

        @Override
        public int compareTo(PublicationTime o) {
            // An earlier until sorts first; a null argument throws NullPointerException.
            return until.compareTo(o.getUntil());
        }

        @Override
        public String toString() {
            return "PublicationTime{" +
                    "until=" + until +
                    '}';
        }
    }

}
