/*
 * Checks the first to-time for two stamps with a 300 s window: 10:00:47.5 plus 5 minutes is
 * 10:05:47.5, which gives 10:05:30. 10:00:12 becomes 10:05:12, which gives 10:05:00. In both cases
 * the result is the half or full minute at or below the sum.
 */
package cern.nxcals.ds.importer.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetaDataQueryToTimeAlignerTest {

    @Test
    void alignsFirstToTimeOnFullOrHalfMinute() {
        Metadata late = new Metadata(1, "late", Instant.parse("2026-01-01T10:00:47.5Z"));
        Metadata early = new Metadata(1, "early", Instant.parse("2026-01-01T10:00:12Z"));
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(List.of(late, early), 300);

        assertEquals(Instant.parse("2026-01-01T10:05:30Z"), aligner.getInitialToTime(late));
        assertEquals(Instant.parse("2026-01-01T10:05:00Z"), aligner.getInitialToTime(early));
    }
}
