/*
 * Immutable id and records of one batch; @NonFinal lets BatchDataX subclass it.
 */
package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;
import java.util.Collection;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BatchData<T> {
    Serializable id;
    Collection<T> data;
}
