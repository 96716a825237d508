/*
 * Declares an empty package-private class with no fields or methods.
 */
package nl.cyrofen.cea.gensub.generating.model;

class GemAspectMember$1 {}
