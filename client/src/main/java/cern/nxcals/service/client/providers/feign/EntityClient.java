package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.EntityData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Feign client for Entity API.
 */
public interface EntityClient {

    /**
     * The Map body is written as JSON by the factory's JacksonEncoder.
     */
    @Headers("Content-Type: application/json")
    @RequestLine("POST /entities?systemId={systemId}")
    EntityData findBySystemIdAndKeyValues(@Param("systemId") long systemId, Map<String, Object> keyValues);

    /**
     * The time window goes in the query string; the key-values still go in the body.
     */
    @Headers("Content-Type: application/json")
    @RequestLine("POST /entities?systemId={systemId}&startTime={startTime}&endTime={endTime}")
    EntityData findBySystemIdKeyValuesAndTimeWindow(@Param("systemId") long systemId, Map<String, Object> keyValues,
            @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     * The expression is URL-encoded here and then sent as it is, because Feign would leave a % unencoded where it
     * reads as an escape, as in %de.
     */
    @RequestLine("GET /entities?keyValuesExpression={keyValuesExpression}")
    List<EntityData> findByKeyValuesLike(@Param(value = "keyValuesExpression", expander = UrlEncoder.class,
            encoded = true) String keyValuesExpression);

    @Headers("Content-Type: application/json")
    @RequestLine("PUT /entities")
    List<EntityData> updateEntities(List<EntityData> entities);

    /**
     * URLEncoder uses form encoding: "%dev1%" becomes "%25dev1%25", a double quote becomes %22 and
     * a space becomes +.
     */
    class UrlEncoder implements Param.Expander {
        @Override
        public String expand(Object value) {
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
        }
    }
}
