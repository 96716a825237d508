/*
 * Declares an empty package-private class holding no state and no behaviour.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

class Aspect$1 {}
