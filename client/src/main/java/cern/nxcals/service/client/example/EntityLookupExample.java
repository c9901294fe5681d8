/*
 * Runs a short sequence of calls against the service: it finds entities by system and key-values,
 * with and without a time window, and by a key-values pattern, then updates one entity's
 * key-values. It then asks for entity resources three ways: by key-values, by a batch of
 * key-values and by entity id.
 */
package cern.nxcals.service.client.example;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.service.client.api.EntitiesResourcesService;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.providers.ServiceClientFactory;

import java.util.List;
import java.util.Map;

/**
 * Looks up entities and their resources; run with -Dservice.url=http://localhost:8090 (the service's address).
 */
public final class EntityLookupExample {

    private EntityLookupExample() {
    }

    public static void main(String[] args) {
        EntityService entityService = ServiceClientFactory.createEntityService();
        EntitiesResourcesService resourcesService = ServiceClientFactory.createEntitiesResourcesService();
        Map<String, Object> dev1 = Map.of("device", "dev1", "property", "Acquisition");
        Map<String, Object> dev2 = Map.of("device", "dev2", "property", "Acquisition");
        // Both ends of the window used by every time-window call below; they differ by 86,400 ×
        // 10^9, which is one day if the stamps are nanoseconds.
        long startTime = 1767225600000000000L;
        long endTime = 1767312000000000000L;

        EntityData entity = entityService.findBySystemIdAndKeyValues(1, dev1);
        System.out.println("Entity of dev1: " + entity);
        System.out.println("Entity of dev2 in the window: "
                + entityService.findBySystemIdKeyValuesAndTimeWindow(1, dev2, startTime, endTime));
        // The pattern is matched against the key-values written as JSON text, with % standing for
        // any run of characters; EntityClient URL-encodes it before sending.
        System.out.println("Entities of device dev1: " + entityService.findByKeyValuesLike("%\"device\":\"dev1\"%"));
        // Only the local object changes here; updateEntities sends it, and the batch query below
        // uses these new key-values.
        entity.setKeyValues(Map.of("device", "dev1", "property", "Acquisition", "class", "BPM"));
        System.out.println("Updated: " + entityService.updateEntities(List.of(entity)));

        System.out.println("Resources of dev2: "
                + resourcesService.findBySystemIdKeyValuesAndTimeWindow(1, dev2, startTime, endTime));
        System.out.println("Resources of dev1 and dev2: " + resourcesService
                .findBySystemIdKeyValuesAndTimeWindow(1, List.of(entity.getKeyValues(), dev2), startTime, endTime));
        System.out.println("Resources of entity " + entity.getId() + ": "
                + resourcesService.findByEntityIdAndTimeWindow(entity.getId(), startTime, endTime));
    }
}
