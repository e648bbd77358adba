/*
 * Plain classes whose public fields and getters the introspector turns into model properties, plus
 * two assemblers.
 */
package flex.rds.server.servlet;

import flex.data.assemblers.AbstractAssembler;

/**
 * Item classes and assemblers of the test destinations in src/test/webapp.
 */
public class Fixtures {

    public static class Order {
        public int id;
        /**
         * Declared Object[], yet introspected as OrderLine[].
         */
        public Object[] lines;
        private Address shipTo;

        public Address getShipTo() {
            return shipTo;
        }
    }

    public static class Address {
        public String city;
    }

    public static class OrderLine {
        public int number;
        public String product;
    }

    public static class Customer {
        public String name;
    }

    public static class Shelf {
        public Book[] books;
    }

    public static class Book {
        /**
         * Always returns null; only this getter defines the sequel property.
         */
        public Book getSequel() {
            return null;
        }
    }

    public static class Category {
        public Category[] children;
    }

    public static class PlainAssembler {
    }

    /**
     * Adds nothing to AbstractAssembler, while PlainAssembler extends nothing.
     */
    public static class LineAssembler extends AbstractAssembler {
    }
}
