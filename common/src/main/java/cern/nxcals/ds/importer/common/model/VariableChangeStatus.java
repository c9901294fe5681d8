/*
 * Statuses of a variable rename; ImportJobTest expects NEW to become LOCKED.
 */
package cern.nxcals.ds.importer.common.model;

public enum VariableChangeStatus {
    NEW, LOCKED
}
