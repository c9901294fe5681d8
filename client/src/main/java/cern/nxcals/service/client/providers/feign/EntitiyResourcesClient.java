/*
 * Feign interface that turns resource lookups into HTTP calls on the resources endpoint. Key-value
 * lookups use POST, with the key-value data in the body and the system id and time window in the
 * query string. The entity-id lookup uses GET and carries all its values in the query string.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.EntityResourcesData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Feign client for  EntityResources API.
 */
public interface EntitiyResourcesClient {


    /**
     * The unannotated keyValues map is sent as the request body, declared as JSON by the header.
     */
    @Headers("Content-Type: application/json")
    @RequestLine("POST /resources?systemId={systemId}&startTime={startTime}&endTime={endTime}")
    Set<EntityResourcesData> findBySystemIdKeyValuesAndTimeWindow(@Param("systemId") long systemId,
            Map<String, Object> keyValues,
            @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     * Same path and parameters as the single-entity call; only batch=true in the query marks the
     * body as a collection of maps instead of one map.
     */
    @Headers("Content-Type: application/json")
    @RequestLine("POST /resources?systemId={systemId}&startTime={startTime}&endTime={endTime}&batch=true")
    Set<EntityResourcesData> findBySystemIdKeyValuesAndTimeWindow(@Param("systemId") long systemId,
            Collection<Map<String, Object>> keyValuesBatch,
            @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     * There is no body here, so no Content-Type header is declared.
     */
    @RequestLine("GET /resources?entityId={entityId}&startTime={startTime}&endTime={endTime}")
    Set<EntityResourcesData> findByEntityIdAndTimeWindow(@Param("entityId") long entityId,
            @Param("startTime") long startTime, @Param("endTime") long endTime);
}
