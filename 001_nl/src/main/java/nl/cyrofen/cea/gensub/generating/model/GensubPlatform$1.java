/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package nl.cyrofen.cea.gensub.generating.model;

class GensubPlatform$1 {}
