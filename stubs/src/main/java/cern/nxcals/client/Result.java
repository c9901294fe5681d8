// Stand-in for the outside ingestion client: what a publication returns once the record is taken.
package cern.nxcals.client;

public interface Result {
}
