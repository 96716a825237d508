package nl.cyrofen.cea.gensub.generating.model;

/** An interface for analyzing a sequence of events.
 */
public interface EventAnalyzer
{ /** Analyze the eventInfo.
   * Results may be buffered internal to the EventAnalyzer.
   */
  void analyze (EventInfo eventInfo);

  /** Make sure that all buffered data is written out.
   */
  void flush(boolean close);

  /**
   * Analyzer that ignores every event, for use where an analyzer is required but nothing should
   * happen.
   */
  public class Null implements EventAnalyzer
  { public void analyze (final EventInfo eventInfo)   { }
    public void flush(boolean close)                  { }
  }

  /**
   * One shared instance; it holds no state, so all callers can use it.
   */
  Null NULL = new Null(); 
}
