package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.EntityData;

import java.util.List;
import java.util.Map;

/**
 * The key-values pattern follows SQL LIKE rules, so percent and underscore act as wildcards and
 * must be escaped to match literally. The two lookups by key-values each return a single entity,
 * while the pattern search and the update return lists.
 */
public interface EntityService {

    /**
     * Find a single entity given key-values
     * @param systemId id of the system the entity belongs to
     * @param keyValues key-values that uniquely describe the entity
     * @return entity with provided key-values and system id
     */
    EntityData findBySystemIdAndKeyValues(long systemId, Map<String, Object> keyValues);

    /**
     * Find a single entity given key-values and a time window
     * @param systemId id of the system the entity belongs to
     * @param keyValues key-values that uniquely describe the entity
     * @param startTime the start of the queried time window
     * @param endTime the end of the queried time window
     * @return entity with provided key-values and system id
     */
    EntityData findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues, long startTime,
            long endTime);

    /**
     * Find all entities satisfying key-value pattern query
     * @param keyValuesPattern key-values pattern in SQL LIKE format
     * @return all entities with key-values matching the provided pattern
     */
    List<EntityData> findByKeyValuesLike(String keyValuesPattern);

    /**
     * Updates a list of entities
     * @param entities the entities to update
     * @return the updated entities
     */
    List<EntityData> updateEntities(List<EntityData> entities);

}
