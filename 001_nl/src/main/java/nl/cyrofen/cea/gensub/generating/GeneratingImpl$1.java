/*
 * Declares an empty package-private class with no fields, methods or members.
 */
package nl.cyrofen.cea.gensub.generating;

class GeneratingImpl$1 {}
