/*
 * A BatchData of ImmutableData records, the batch type that BlockingQueueChannel takes.
 */
package cern.nxcals.ds.importer.common.model;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;
import java.util.Collection;

public class BatchDataX extends BatchData<ImmutableData> {

    public BatchDataX(Serializable id, Collection<ImmutableData> data) {
        super(id, data);
    }
}
