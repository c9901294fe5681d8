/*
 * Checks both services end to end over HTTP. Each test starts an HttpServer from
 * EntityServiceStandIn, seeded from the entities file, and points the factory at its port through
 * the system property. It then creates a service and asserts on look-ups, on updates and on the
 * null or empty results that 404 answers give.
 */
package cern.nxcals.service.client.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.EntityResourcesData;
import cern.nxcals.service.client.api.EntitiesResourcesService;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.stubs.service.EntityServiceStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the services against the stand-in seeded with stubs/entities.json.
 */
class ServiceClientFactoryTest {
    private static final Map<String, Object> DEV1 = Map.of("device", "dev1", "property", "Acquisition");
    private static final Map<String, Object> DEV2 = Map.of("device", "dev2", "property", "Acquisition");
    private static final Map<String, Object> UNKNOWN = Map.of("device", "none");
    /**
     * Three stamps 86,400 × 10^9 apart, used as window ends.
     */
    private static final long DAY1 = 1767225600000000000L;
    private static final long DAY2 = 1767312000000000000L;
    private static final long DAY3 = 1767398400000000000L;

    private HttpServer server;

    @BeforeEach
    void startService() throws IOException {
        // Port 0 lets the system pick a free port, and a new server per test, reseeded from the
        // file, keeps one test's update from reaching another.
        server = EntityServiceStandIn.start(0, new File("../stubs/entities.json"));
        // Must be set before any create call, since createClient reads the property when it builds
        // the client.
        System.setProperty(ServiceClientFactory.SERVICE_URL, "http://localhost:" + server.getAddress().getPort());
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    @Test
    void entityServiceFindsAndUpdatesEntities() {
        EntityService service = ServiceClientFactory.createEntityService();

        assertEquals(1, service.findBySystemIdAndKeyValues(1, DEV1).getId());
        assertNull(service.findBySystemIdAndKeyValues(2, DEV1));
        assertEquals(2, service.findBySystemIdKeyValuesAndTimeWindow(1, DEV2, DAY1, DAY2).getId());
        // A window that starts one past DAY2 holds no DEV2 entity, so the 404 path gives null.
        assertNull(service.findBySystemIdKeyValuesAndTimeWindow(1, DEV2, DAY2 + 1, DAY3));
        assertEquals(List.of(1L, 3L), ids(service.findByKeyValuesLike("%dev1%")));
        // The _ matches any one character, so both dev1 and dev2 match, but the property must also
        // start with Acq.
        assertEquals(List.of(1L, 2L), ids(service.findByKeyValuesLike("%\"device\":\"dev_\",\"property\":\"Acq%")));
        // The Java string is %dev\_%, so the underscore is escaped and matches only a literal
        // underscore; no key-values hold one.
        assertTrue(service.findByKeyValuesLike("%dev\\_%").isEmpty());

        EntityData entity = service.findBySystemIdAndKeyValues(1, DEV2);
        entity.setKeyValues(Map.of("device", "dev2", "property", "Setting"));
        // The update returns the entity as changed, and the look-ups below show that the old
        // key-values no longer find it.
        assertEquals(List.of(entity), service.updateEntities(List.of(entity)));
        assertEquals(2, service.findBySystemIdAndKeyValues(1, entity.getKeyValues()).getId());
        assertNull(service.findBySystemIdAndKeyValues(1, DEV2));
    }

    @Test
    void entitiesResourcesServiceFindsResources() {
        EntitiesResourcesService service = ServiceClientFactory.createEntitiesResourcesService();

        Set<EntityResourcesData> dev1 = service.findBySystemIdKeyValuesAndTimeWindow(1, DEV1, DAY2, DAY3);
        assertEquals(Set.of(new EntityResourcesData(1, 1, DEV1, Set.of("/data/1/1/2026-01-01", "/data/1/1/2026-01-02"))),
                dev1);
        Set<EntityResourcesData> batch = service.findBySystemIdKeyValuesAndTimeWindow(1, List.of(DEV1, DEV2, UNKNOWN),
                DAY1, DAY2);
        // UNKNOWN adds no entry, so only entities 1 and 2 come back.
        assertEquals(Set.of(1L, 2L), batch.stream().map(EntityResourcesData::getEntityId).collect(Collectors.toSet()));
        assertTrue(service.findBySystemIdKeyValuesAndTimeWindow(1, List.of(DEV2), DAY2 + 1, DAY3).isEmpty());
        assertEquals(Set.of("/data/2/3/2026-01-02"),
                service.findByEntityIdAndTimeWindow(3, DAY2, DAY3).iterator().next().getResources());
        assertTrue(service.findByEntityIdAndTimeWindow(3, 0, DAY1).isEmpty());
        // The single-map form answers an unknown key-value map with an empty set, not null.
        assertTrue(service.findBySystemIdKeyValuesAndTimeWindow(1, UNKNOWN, DAY1, DAY3).isEmpty());
    }

    private static List<Long> ids(List<EntityData> entities) {
        // Sorted so that the asserts do not depend on the order the service returns.
        return entities.stream().map(EntityData::getId).sorted().collect(Collectors.toList());
    }
}
