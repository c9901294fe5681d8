package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The variables of one group and data table that were last checked at the same stamp. Equality is on the group and
 * the table only, so the same metadata is found again once its stamp has moved.
 */
@Getter
@ToString
@EqualsAndHashCode(of = {"groupId", "dataTableName"})
@RequiredArgsConstructor
public class Metadata {
    private final int groupId;
    private final String dataTableName;
    private final Instant lastCheckedUtcStamp;
    // Not final, so it is left out of the generated constructor and of equality, and checkedAt
    // does not copy it.
    @Setter
    private Throwable lockedDue;

    /**
     * @return a copy of this metadata, last checked at the given stamp
     */
    public Metadata checkedAt(Instant stamp) {
        return new Metadata(groupId, dataTableName, stamp);
    }
}
