/*
 * Stand-in for paleo-core's DataFrame (not served by Maven Central): columns of equal length.
 */
package ch.netzwerg.paleo;

import io.vavr.collection.IndexedSeq;
import io.vavr.collection.Vector;

public final class DataFrame {

    private final IndexedSeq<Column> columns;

    private DataFrame(IndexedSeq<Column> columns) {
        this.columns = columns;
    }

    public static DataFrame ofAll(Iterable<? extends Column> columns) {
        return new DataFrame(Vector.ofAll(columns));
    }

    public IndexedSeq<Column> getColumns() {
        return columns;
    }

    /**
     * The number of values in the first column, 0 without columns.
     */
    public int getRowCount() {
        return columns.isEmpty() ? 0 : ((StringColumn) columns.head()).getValues().size();
    }
}
