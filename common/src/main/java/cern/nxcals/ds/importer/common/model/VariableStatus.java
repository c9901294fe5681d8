/*
 * ImportJobTest expects an import to turn NEW into REGISTERED_ENTITY.
 */
package cern.nxcals.ds.importer.common.model;

public enum VariableStatus {
    NEW, REGISTERED_ENTITY
}
