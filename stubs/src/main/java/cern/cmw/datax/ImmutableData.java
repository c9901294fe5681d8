// Stand-in for the outside datax library: a record is an ordered map of names to the values given.
package cern.cmw.datax;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ImmutableData {
    private final Map<String, Object> values;

    ImmutableData(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static DataBuilder builder() {
        return new DataBuilder();
    }

    /**
     * @return the entry of that name, or null when the record has none
     */
    public Entry getEntry(String name) {
        return values.containsKey(name) ? new Entry(values.get(name)) : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
