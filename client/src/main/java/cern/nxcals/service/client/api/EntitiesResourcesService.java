package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.EntityResourcesData;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Both findBySystemIdKeyValuesAndTimeWindow overloads share a name and differ only in the
 * key-values type, so passing a Collection of maps selects the batch form and a single Map selects
 * the single-entity form. Results come back as a Set, so resources from several entities in a
 * batch are merged into one unordered collection.
 */
public interface EntitiesResourcesService {

    /**
     * Find resources, i.e. a set of {@link EntityResourcesData}
     * for a given entity key-values
     * @param systemId id of the system the entity belongs to
     * @param keyValues key-values that uniquely describe the entity
     * @param startTime the start of the queried time window
     * @param endTime the end of the queried time window
     * @return resources for the entity with provided key-values and system id
     */
    Set<EntityResourcesData> findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues,
            long startTime, long endTime);

    /**
     * Batch find resources, i.e. a set of {@link EntityResourcesData}
     * for the given entities key-values
     * @param systemId id of the system the entities belong to
     * @param keyValuesBatch key-values that uniquely describe each entity
     * @param startTime the start of the queried time window
     * @param endTime the end of the queried time window
     * @return resources for the entities with provided key-values and system id
     */
    Set<EntityResourcesData> findBySystemIdKeyValuesAndTimeWindow(long systemId,
            Collection<Map<String, Object>> keyValuesBatch, long startTime, long endTime);

    /**
     * Find resources, i.e. a set of {@link EntityResourcesData}
     * for a given entity id
     * @param entityId id of the entity
     * @param startTime the start of the queried time window
     * @param endTime the end of the queried time window
     * @return resources for the entity with provided id
     */
    Set<EntityResourcesData> findByEntityIdAndTimeWindow(long entityId, long startTime, long endTime);
}
