/*
 * Stand-in for paleo-core's Column (not served by Maven Central): a column's id and its metadata.
 */
package ch.netzwerg.paleo;

import io.vavr.collection.Map;

public interface Column {

    ColumnId getId();

    Map<String, String> getMetaData();
}
