package cern.nxcals.common.domain;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entity of a system, with the key-values it holds from validFromStamp to validToStamp (null while it still
 * holds them).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityData {
    private long id;
    private long systemId;
    private Map<String, Object> keyValues;
    /**
     * Boxed so they can be null; id and systemId are 0 when the JSON leaves them out.
     */
    private Long validFromStamp;
    private Long validToStamp;
}
