package cern.nxcals.service.client.providers;

import cern.nxcals.service.client.api.EntitiesResourcesService;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.providers.feign.EntitiyResourcesClient;
import cern.nxcals.service.client.providers.feign.EntityClient;

import feign.Feign;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

/**
 * Hands out the services, each over a Feign client of the service whose address is given by the system property
 * {@value #SERVICE_URL}, e.g. -Dservice.url=http://localhost:8090. A look-up that the service answers with 404
 * (not found) returns null, or an empty collection.
 */
public final class ServiceClientFactory {
    public static final String SERVICE_URL = "service.url";

    private ServiceClientFactory() {
    }

    public static EntityService createEntityService() {
        return new EntityProvider(createClient(EntityClient.class));
    }

    public static EntitiesResourcesService createEntitiesResourcesService() {
        return new EntitiesResourcesProvider(createClient(EntitiyResourcesClient.class));
    }

    private static <T> T createClient(Class<T> type) {
        // Read on every create call, so a change affects only services created after it.
        String url = System.getProperty(SERVICE_URL);
        // Fails here rather than building a client with no address.
        if (url == null) {
            throw new IllegalStateException("No service address: set the system property " + SERVICE_URL);
        }
        // With decode404 a 404 reaches JacksonDecoder, which yields null for an object and an
        // empty collection for a collection, instead of a FeignException.
        return Feign.builder()
                .encoder(new JacksonEncoder())
                .decoder(new JacksonDecoder())
                .decode404()
                .target(type, url);
    }
}
