package nl.cyrofen.cea.chunk;

//
//  Interface that items that can be added to an ObjVal tlv chunk should implement
//
public interface ObjValable {
    /**
     * Implementations supply the ObjValItem form of themselves so they can be added to an ObjVal
     * chunk.
     */
    public ObjValItem wrappedObjValItem ();
}
