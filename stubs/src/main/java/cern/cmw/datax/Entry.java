// Stand-in for the outside datax library: one value of a record.
package cern.cmw.datax;

public final class Entry {
    private final Object value;

    Entry(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    public Object getAs(EntryType type) {
        return type.convert(value);
    }
}
