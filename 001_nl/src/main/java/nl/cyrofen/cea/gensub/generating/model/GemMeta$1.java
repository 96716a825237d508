/*
 * Declares an empty package-private class, with no fields, methods or constructors declared.
 */
package nl.cyrofen.cea.gensub.generating.model;

class GemMeta$1 {
}
