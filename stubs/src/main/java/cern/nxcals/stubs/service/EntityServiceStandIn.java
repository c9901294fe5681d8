// Stand-in for the entity service: an HTTP server on localhost that answers the request lines of the client
// module's Feign clients (/entities and /resources) by filtering the entities, with their resources, of a JSON
// file given at its start. Usage: EntityServiceStandIn <port> <entities.json>
package cern.nxcals.stubs.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class EntityServiceStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final List<ObjectNode> entities = new ArrayList<>();

    private EntityServiceStandIn(ArrayNode entities) {
        entities.forEach(entity -> this.entities.add((ObjectNode) entity));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Entity service stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on the given port of the loopback address (0 for a free one).
     */
    public static HttpServer start(int port, File entitiesFile) throws IOException {
        EntityServiceStandIn service = new EntityServiceStandIn((ArrayNode) MAPPER.readTree(entitiesFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/entities", exchange -> answer(exchange, service::entities));
        server.createContext("/resources", exchange -> answer(exchange, service::resources));
        server.start();
        return server;
    }

    private interface Handler {
        Object handle(String method, Map<String, String> query, JsonNode body);
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        try {
            Object result = handler.handle(exchange.getRequestMethod(),
                    query(exchange.getRequestURI().getRawQuery()), MAPPER.readTree(exchange.getRequestBody()));
            byte[] body = result == null ? new byte[0] : MAPPER.writeValueAsBytes(result);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(result == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private Object entities(String method, Map<String, String> query, JsonNode body) {
        switch (method) {
            case "POST":
                return findBySystemIdKeyValues(query, body).findFirst().map(EntityServiceStandIn::entityData)
                        .orElse(null);
            case "GET":
                Pattern pattern = likePattern(query.get("keyValuesExpression"));
                return entities.stream().filter(entity -> pattern.matcher(entity.get("keyValues").toString()).matches())
                        .map(EntityServiceStandIn::entityData).collect(Collectors.toList());
            case "PUT":
                List<ObjectNode> updated = new ArrayList<>();
                for (JsonNode update : body) {
                    entities.stream().filter(entity -> entity.get("id").equals(update.get("id"))).forEach(entity -> {
                        // Updates change only the entities held in memory and are never written
                        // back to the JSON file, so they are lost when the process ends.
                        entity.set("keyValues", update.get("keyValues"));
                        updated.add(entityData(entity));
                    });
                }
                return updated;
            default:
                return null;
        }
    }

    private Object resources(String method, Map<String, String> query, JsonNode body) {
        if ("GET".equals(method)) {
            return entities.stream().filter(entity -> entity.get("id").asText().equals(query.get("entityId")))
                    .filter(entity -> inWindow(entity, query)).map(EntityServiceStandIn::resourcesData)
                    .collect(Collectors.toSet());
        }
        Iterable<JsonNode> keyValuesBatch = body.isArray() ? body : List.of(body);
        Set<ObjectNode> found = new LinkedHashSet<>();
        for (JsonNode keyValues : keyValuesBatch) {
            findBySystemIdKeyValues(query, keyValues).map(EntityServiceStandIn::resourcesData).forEach(found::add);
        }
        return found;
    }

    private Stream<ObjectNode> findBySystemIdKeyValues(Map<String, String> query, JsonNode keyValues) {
        return entities.stream()
                .filter(entity -> entity.get("systemId").asText().equals(query.get("systemId")))
                .filter(entity -> entity.get("keyValues").equals(keyValues))
                .filter(entity -> inWindow(entity, query));
    }

    /**
     * True when no window is asked for, or when the asked window overlaps the one in which the entity holds its
     * key-values (a null validToStamp: it still holds them).
     */
    private static boolean inWindow(JsonNode entity, Map<String, String> query) {
        if (!query.containsKey("startTime")) {
            return true;
        }
        JsonNode validTo = entity.path("validToStamp");
        return entity.get("validFromStamp").asLong() <= Long.parseLong(query.get("endTime"))
                && (validTo.isMissingNode() || validTo.isNull()
                        || validTo.asLong() >= Long.parseLong(query.get("startTime")));
    }

    /**
     * SQL LIKE as a regular expression: % any text, _ any one character, a backslash makes the next one literal.
     */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == '\\' && i + 1 < like.length()) {
                regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static ObjectNode entityData(ObjectNode entity) {
        ObjectNode data = entity.deepCopy();
        data.remove("resources");
        return data;
    }

    private static ObjectNode resourcesData(ObjectNode entity) {
        ObjectNode data = MAPPER.createObjectNode();
        data.set("entityId", entity.get("id"));
        data.set("systemId", entity.get("systemId"));
        data.set("keyValues", entity.get("keyValues"));
        data.set("resources", entity.get("resources"));
        return data;
    }
}
