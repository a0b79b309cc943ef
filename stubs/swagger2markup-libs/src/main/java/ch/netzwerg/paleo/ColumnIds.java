/*
 * Stand-in for paleo-core's ColumnIds (not served by Maven Central): the id of a text column.
 */
package ch.netzwerg.paleo;

public final class ColumnIds {

    public static final class StringColumnId implements ColumnId {

        private final String name;

        private StringColumnId(String name) {
            this.name = name;
        }

        public static StringColumnId of(String name) {
            return new StringColumnId(name);
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
