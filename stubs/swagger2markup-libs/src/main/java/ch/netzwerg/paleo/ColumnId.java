/*
 * Stand-in for paleo-core's ColumnId (not served by Maven Central): the name of a table column.
 */
package ch.netzwerg.paleo;

public interface ColumnId {

    String getName();
}
