/*
 * Stand-in for paleo-core's StringColumn (not served by Maven Central): a column of text values with
 * metadata, made through its builder.
 */
package ch.netzwerg.paleo;

import io.vavr.collection.HashMap;
import io.vavr.collection.IndexedSeq;
import io.vavr.collection.Map;
import io.vavr.collection.Vector;

/**
 * A text column built through its Builder, which collects values in order and metadata in
 * persistent vavr collections; build can be called repeatedly, and later adds leave earlier
 * columns unchanged.
 */
public final class StringColumn implements Column {

    private final ColumnIds.StringColumnId id;

    private final IndexedSeq<String> values;

    private final Map<String, String> metaData;

    private StringColumn(ColumnIds.StringColumnId id, IndexedSeq<String> values, Map<String, String> metaData) {
        this.id = id;
        this.values = values;
        this.metaData = metaData;
    }

    public static Builder builder(ColumnIds.StringColumnId id) {
        return new Builder(id);
    }

    @Override
    public ColumnId getId() {
        return id;
    }

    @Override
    public Map<String, String> getMetaData() {
        return metaData;
    }

    public IndexedSeq<String> getValues() {
        return values;
    }

    public static final class Builder {

        private final ColumnIds.StringColumnId id;

        private IndexedSeq<String> values = Vector.empty();

        private Map<String, String> metaData = HashMap.empty();

        private Builder(ColumnIds.StringColumnId id) {
            this.id = id;
        }

        public Builder add(String value) {
            values = values.append(value);
            return this;
        }

        public Builder putMetaData(String key, String value) {
            metaData = metaData.put(key, value);
            return this;
        }

        public StringColumn build() {
            return new StringColumn(id, values, metaData);
        }
    }
}
