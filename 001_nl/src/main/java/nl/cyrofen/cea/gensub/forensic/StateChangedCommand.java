/*
 * A Command that carries a serializable daemon state and exposes it through getState; its execute
 * does nothing with the indexer or scanning service, so its only role is to deliver that state.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import nl.cyrofen.cea.gensub.scanning.ScanningService;

public class StateChangedCommand extends Command {
   private static final long serialVersionUID = -141358727426115300L;
   private Serializable d_daemonstate;

   public StateChangedCommand(Serializable serializable) {
      super(new File("dummy0"));
      d_daemonstate = serializable;
   }
   
   void execute(Indexer indexer, ScanningService scanning)
      throws IOException {
   }

   public Serializable getState() {
      return d_daemonstate;
   }

}
