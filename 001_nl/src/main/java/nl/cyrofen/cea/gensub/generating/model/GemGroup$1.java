/*
 * Declares an empty package-private class, holding no state or behaviour.
 */
package nl.cyrofen.cea.gensub.generating.model;

class GemGroup$1 {}
