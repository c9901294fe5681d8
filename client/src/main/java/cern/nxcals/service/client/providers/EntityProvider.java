/*
 * Implements EntityService by passing every call, with its arguments unchanged, to the Feign
 * EntityClient, so HTTP mapping, pattern encoding and 404 handling all live in that client and in
 * ServiceClientFactory.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.providers.feign.EntityClient;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * {@link EntityService} that hands each call to the {@link EntityClient}.
 */
class EntityProvider implements EntityService {
    private final EntityClient client;

    EntityProvider(EntityClient client) {
        // Fails fast on a null client instead of at the first call.
        this.client = Objects.requireNonNull(client);
    }

    @Override
    public EntityData findBySystemIdAndKeyValues(long systemId, Map<String, Object> keyValues) {
        return client.findBySystemIdAndKeyValues(systemId, keyValues);
    }

    @Override
    public EntityData findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues,
            long startTime, long endTime) {
        return client.findBySystemIdKeyValuesAndTimeWindow(systemId, keyValues, startTime, endTime);
    }

    /**
     * EntityClient.UrlEncoder URL-encodes the pattern on the way out.
     */
    @Override
    public List<EntityData> findByKeyValuesLike(String keyValuesPattern) {
        return client.findByKeyValuesLike(keyValuesPattern);
    }

    /**
     * Returns the entities as the service sends them back after the update.
     */
    @Override
    public List<EntityData> updateEntities(List<EntityData> entities) {
        return client.updateEntities(entities);
    }
}
