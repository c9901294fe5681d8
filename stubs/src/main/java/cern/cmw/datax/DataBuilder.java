// Stand-in for the outside datax library: collects the entries of one record in the order given.
package cern.cmw.datax;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataBuilder {
    private final Map<String, Object> values = new LinkedHashMap<>();

    DataBuilder() {
    }

    public DataBuilder add(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public ImmutableData build() {
        return new ImmutableData(values);
    }
}
