// Stand-in for the outside datax library: the entry types that the project reads values as.
package cern.cmw.datax;

import java.util.function.Function;

public enum EntryType {
    INT64(value -> ((Number) value).longValue());

    private final Function<Object, Object> converter;

    EntryType(Function<Object, Object> converter) {
        this.converter = converter;
    }

    Object convert(Object value) {
        return value == null ? null : converter.apply(value);
    }
}
