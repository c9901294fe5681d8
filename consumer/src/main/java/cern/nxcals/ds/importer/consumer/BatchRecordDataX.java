/*
 * Immutable record of one ImmutableData value together with the id of its batch.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;

import lombok.Value;

@Value
public class BatchRecordDataX implements BatchRecord<ImmutableData> {
    Serializable batchId;
    ImmutableData data;
}
