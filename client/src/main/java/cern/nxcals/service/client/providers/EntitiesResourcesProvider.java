/*
 * Implements EntitiesResourcesService by passing every call, with its arguments unchanged, to a
 * Feign client. The provider adds no conversion or caching, so each result is what the client
 * decodes, including the empty set that a 404 answer yields.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.EntityResourcesData;
import cern.nxcals.service.client.api.EntitiesResourcesService;
import cern.nxcals.service.client.providers.feign.EntitiyResourcesClient;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * {@link EntitiesResourcesService} that hands each call to the {@link EntitiyResourcesClient}.
 */
class EntitiesResourcesProvider implements EntitiesResourcesService {
    private final EntitiyResourcesClient client;

    EntitiesResourcesProvider(EntitiyResourcesClient client) {
        // A null client fails here, at construction, instead of at the first look-up.
        this.client = Objects.requireNonNull(client);
    }

    @Override
    public Set<EntityResourcesData> findBySystemIdKeyValuesAndTimeWindow(long systemId,
            Map<String, Object> keyValues, long startTime, long endTime) {
        return client.findBySystemIdKeyValuesAndTimeWindow(systemId, keyValues, startTime, endTime);
    }

    /**
     * Batch form: one request covers several key-value maps, and maps that match no entity add
     * nothing to the set.
     */
    @Override
    public Set<EntityResourcesData> findBySystemIdKeyValuesAndTimeWindow(long systemId,
            Collection<Map<String, Object>> keyValuesBatch, long startTime, long endTime) {
        return client.findBySystemIdKeyValuesAndTimeWindow(systemId, keyValuesBatch, startTime, endTime);
    }

    @Override
    public Set<EntityResourcesData> findByEntityIdAndTimeWindow(long entityId, long startTime, long endTime) {
        return client.findByEntityIdAndTimeWindow(entityId, startTime, endTime);
    }
}
