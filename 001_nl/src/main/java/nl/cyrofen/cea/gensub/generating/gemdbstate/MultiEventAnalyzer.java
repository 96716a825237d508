/*
 * Passes each event and each flush request on to a fixed array of analyzers, in array order. An
 * exception from one analyzer ends the loop, so the analyzers after it are not called for that
 * event or flush.
 */
package nl.cyrofen.cea.gensub.generating.gemdbstate;

import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;

public class MultiEventAnalyzer implements EventAnalyzer {

  EventAnalyzer[] d_analyzers;

  public MultiEventAnalyzer(EventAnalyzer[] analyzers) {
    d_analyzers = analyzers;
  }

  public void analyze(EventInfo event) {
    for (int i = 0; i < d_analyzers.length; i++)
      d_analyzers[i].analyze(event);
  }

  public void flush(boolean close) {
    for (int i = 0; i < d_analyzers.length; i++)
      d_analyzers[i].flush(close);
  }
}
