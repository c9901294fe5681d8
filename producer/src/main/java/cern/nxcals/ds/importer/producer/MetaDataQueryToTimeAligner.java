package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class used to align the data from Metadata to time frames.
 * This is used only for data which have specific time interval of at least 1 minute.
 * In such case the data is aligned to full or half minutes only, so if 1 minute multiples of the interval
 * fall into 00:30 to 00:59 then they will be split so that no metadata will get a duplicated data
 * if scheduled to the same time.
 * For other data the alignment is not taking place at all and the next to is simply the last from + interval
 * till the current time.
 */
class MetaDataQueryToTimeAligner {

    @VisibleForTesting
    static final int SECONDS_SPLIT = 30;
    private final Map<Metadata, Instant> initialToStamps;
    private final long secondsInterval;

    MetaDataQueryToTimeAligner(Collection<Metadata> source, long secondsInterval) {
        Objects.requireNonNull(source);
        this.secondsInterval = secondsInterval;
        this.initialToStamps = createStampsFrom(source);
    }

    private Map<Metadata, Instant> createStampsFrom(Collection<Metadata> source) {
        Map<Metadata, Instant> ret = new HashMap<>();
        // Alignment is done per data table, so metadata from different tables never affect each
        // other's windows.
        Map<String, List<Metadata>> mdsByTable = source.stream()
                .collect(Collectors.groupingBy(Metadata::getDataTableName));
        //align only the metadata belonging to each table
        mdsByTable.forEach((k, v) -> ret.putAll(align(v)));
        return ret;
    }

    private Map<Metadata, Instant> align(List<Metadata> source) {
        if (CollectionUtils.isEmpty(source)) {
            return Collections.emptyMap();
        }
        long minutesInterval = TimeUnit.SECONDS.toMinutes(secondsInterval);

        Map<Metadata, Instant> ret = new HashMap<>();
        for (Metadata md : source) {
            Instant checkedTime = md.getLastCheckedUtcStamp();
            Instant nextTime = checkedTime.plusSeconds(secondsInterval);
            //this is the offset within the minute wrt next interval
            long seconds = nextTime.getEpochSecond() % 60L;
            LocalDateTime next = LocalDateTime.ofInstant(nextTime, ZoneId.systemDefault());
            //Align to the full minutes or half minutes
            if (minutesInterval >= 1L) {
                // With a 300 s window, a last check at 10:00:47 gives 10:05:47, which becomes
                // 10:05:30; 10:05:12 would become 10:05:00.
                next = next.withSecond(seconds >= SECONDS_SPLIT ? SECONDS_SPLIT : 0);
            }
            // Truncation drops sub-second parts, so the first window may be shorter than the
            // interval by up to 30 seconds.
            Instant alignedTime = next.truncatedTo(ChronoUnit.SECONDS)
                    .atZone(ZoneId.systemDefault()).toInstant();
            ret.put(md, alignedTime);
        }
        return ret;
    }

    /**
     * @param md metadata to check
     * @return initial to time derived from the metadata when this instance was constructed
     */
    Instant getInitialToTime(Metadata md) {
        // Returns null for metadata not passed to the constructor.
        return initialToStamps.get(md);
    }

    /**
     * Returns next to time for all metadata.
     * Returns simply an instant that is equal to provided instant + window time.
     *
     * @param from from time
     * @return next to time
     */
    Instant getNextToTime(Instant from) {
        return from.plusSeconds(secondsInterval);
    }

}
