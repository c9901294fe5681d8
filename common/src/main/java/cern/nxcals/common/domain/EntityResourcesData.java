/*
 * Pairs an entity's id, system and key-values with its resource names; Lombok's equals lets tests
 * compare whole sets.
 */
package cern.nxcals.common.domain;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityResourcesData {
    private long entityId;
    private long systemId;
    private Map<String, Object> keyValues;
    private Set<String> resources;
}
