package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

public interface MetadataDAO {

    /**
     * Returns the metadata of the variables to transfer in the given group.
     */
    Collection<Metadata> getMetadata(int groupId);

    Metadata updateMetadata(Metadata meta, Instant sysTimestamp, Instant varTimestamp);

    /**
     * The until instant bounds the lock that may be taken on the metadata's variables.
     */
    void lockVariablesForChangesIfNeeded(Metadata metadata, Instant until);

    Metadata lockMetadata(Metadata metadata, Instant lockUntil);
}
