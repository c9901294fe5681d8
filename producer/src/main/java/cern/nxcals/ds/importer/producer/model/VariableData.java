/*
 * Immutable value built through its Lombok builder.
 */
package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

/**
 * One archived value of a variable.
 */
@Value
@Builder
public class VariableData {
    long variableId;
    String name;
    String group;
    Instant stamp;
    /**
     * Boxed so that a missing value can be null; ImportJobTest reads NaN as null.
     */
    Double value;
    VariableStatus status;
}
