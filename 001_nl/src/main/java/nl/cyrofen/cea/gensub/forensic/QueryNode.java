package nl.cyrofen.cea.gensub.forensic;

import java.util.ArrayList;
import java.util.List;

/**
 * A simplified grammar for querying. Basically two nodes:
 *  - a single term specification: term or field:term or field:"terms"
 *  - compound of query operations (AND and OR) on nodes.
 */
public abstract class QueryNode {

    abstract void accept(QueryNode.Visitor visitor);

  /**
   * Visitor interface; visitor must be able to handle the two QueryNode types.
   */
  public static interface Visitor {
    void handle(SingleNode singleNode);
    void handle(CompoundNode compoundNode);
  }
  
  /**
   * A SingleNode contains a single term and optional field name.
   */
  public static class SingleNode extends QueryNode {
    private String d_field;
    private boolean d_quoted;
    /**
     * Whether or not this term is a prefix term. If this is the case,
     * the d_term is a prefix of the searched term, for example, host:web* will
     * find host:webserver in the index.
     */
    private boolean d_wildcard = false;
    private String d_term;

    SingleNode(String field, String term, boolean wildcard, boolean quoted) {
      d_field = field; 
      // Terms are lower-cased; a null term throws here.
      d_term = term.toLowerCase();
      d_wildcard = wildcard;
      d_quoted = quoted;
    }

    public String field() {
      return d_field;
    }

    public String term() {
      return d_term;
    }
    
    public boolean wildcard() {
        return d_wildcard;
    }
    
    public String toString() {
        return 
        (d_field!=null?d_field+":":"")+
        d_term +
        (d_wildcard?"*":"");
    }
    
    void accept(QueryNode.Visitor qnv) {
        qnv.handle(this);
    }

    
    public boolean quoted() {
        return d_quoted  ;
    }
  }
  
  /**
   * AND and OR are fixed instances, so callers compare them by identity.
   */
  public static interface Operation {
    public static Operation AND = new Operation(){
        public String toString(){
            return "AND";
        }
    };
    public static Operation OR = new Operation(){
        public String toString(){
            return "OR";
        }
    };
  }
  
  /**
   * A compound terms node contains a list of QueryNodes (single or compound) and
   * an Operation to combine them with.
   */
  public static class CompoundNode extends QueryNode {
    List d_nodes = new ArrayList();

    QueryNode.Operation d_operation = null;

    CompoundNode(QueryNode.Operation o) {
        d_operation = o;
    }
    
    public QueryNode.Operation operation() {
        return d_operation;
    }
    
    void addNode(QueryNode qn) {
        // Each node is inserted at the front, so nodes() returns them in reverse order of adding.
        d_nodes.add(0, qn);
    }

    public List nodes() {
        return d_nodes;
    }
    
    public String toString(){
        return d_operation +d_nodes.toString();
    }
    
    void accept(QueryNode.Visitor qnv) {
        qnv.handle(this);
    }
  }
}
