/*
 * Declares an empty package-private class that has no fields or methods.
 */
package nl.cyrofen.cea.chunk;

class ObjValItem$1 {}
