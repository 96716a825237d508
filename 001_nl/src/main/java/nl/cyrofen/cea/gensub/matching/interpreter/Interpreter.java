package nl.cyrofen.cea.gensub.matching.interpreter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.matching.parser.GMLParser;
import nl.cyrofen.cea.gensub.matching.parser.ParseException;
import nl.cyrofen.cea.gensub.matching.parser.TokenMgrError;
import nl.cyrofen.cea.gensub.matching.syntax.AndNode;
import nl.cyrofen.cea.gensub.matching.syntax.AssignmentNode;
import nl.cyrofen.cea.gensub.matching.syntax.BooleanNode;
import nl.cyrofen.cea.gensub.matching.syntax.CaseNode;
import nl.cyrofen.cea.gensub.matching.syntax.CompareNode;
import nl.cyrofen.cea.gensub.matching.syntax.ElseNode;
import nl.cyrofen.cea.gensub.matching.syntax.FunctionNode;
import nl.cyrofen.cea.gensub.matching.syntax.IfNode;
import nl.cyrofen.cea.gensub.matching.syntax.KeyItemNode;
import nl.cyrofen.cea.gensub.matching.syntax.KeyNode;
import nl.cyrofen.cea.gensub.matching.syntax.LiteralNode;
import nl.cyrofen.cea.gensub.matching.syntax.OrNode;
import nl.cyrofen.cea.gensub.matching.syntax.RootNode;
import nl.cyrofen.cea.gensub.matching.syntax.SlotNode;
import nl.cyrofen.cea.gensub.matching.syntax.SlotValue;
import nl.cyrofen.cea.gensub.matching.syntax.StateNode;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxNode;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxVisitor;
import nl.cyrofen.cea.gensub.matching.syntax.ThenNode;
import nl.cyrofen.cea.gensub.matching.syntax.TriggerNode;
import nl.cyrofen.cea.gensub.matching.syntax.TriggerValueNode;
import nl.cyrofen.cea.gensub.matching.syntax.ValueNode;
import nl.cyrofen.cea.gensub.matching.syntax.VariableNode;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.CacheMap;
import nl.cyrofen.util.IniProperties;

public class Interpreter implements SyntaxVisitor, Reservoir{

    LogSink d_log = new NullLogger(); 
    
    public void setLogSink(LogSink ls) {
        d_log = ls.getLocalLogSink(CrmCat.getProperties());
    }

    public LogSink getLogSink() {
        return d_log;
    }
    
    private boolean d_debugmode = false;
    
    public void setDebugMode(boolean mode) {
    	d_debugmode = mode;
    }
    
    public void debugmessage(String msg){
      if(d_debugmode)d_log.message(msg);
    }
    
    String d_localfilesystem = ".";

	public Interpreter setLocalFilesystem(String root){
		File fs = new File(root);
		if(fs.exists() && fs.isDirectory()){
			d_localfilesystem = root;
		}
		return this;
	}

    /**
	 * Keeps track of the time at which a certain state machine is running.
	 * Gets updated every time an event is processed.
	 */
    private Date d_time = new Date(0);

    /**
     * Pointer to the generator object.
     */
    private GeneratingIF d_generator = null;
    
    protected PlatformEvent d_event = null;            // event currently being processed
    
    boolean d_busy = false;
    List d_events = new LinkedList();
    public void addEvent(PlatformEvent pe){
      if(d_debugmode){
        d_log.message("AddEvent:" + System.currentTimeMillis());
      }
      pe.clearTemporaries();
      
      // Events added while an event is being processed (for example by a function or by finish)
      // are queued at the end and handled by the outer processEvents loop, so the interpreter
      // never re-enters itself.
      if(d_busy)   {
        d_events.add(pe);
      } else {
        d_busy = true;
        // Not busy, so the queue is expected to be empty; the event goes to the front and is
        // processed immediately before this call returns.
        d_events.add( 0, pe );
        processEvents();
        // d_busy is reset only on normal return; if processEvents throws, it stays true and later
        // events are only queued, not processed.
        d_busy = false;
      }
      
    }
	
	public void processEvents(){
	  while(d_events.size() != 0){
        PlatformEvent event = (PlatformEvent)d_events.remove( 0 );
		d_time = event.getDate();
		// Each event gets the current chunk header stamped on it before any trigger or action can
		// read it.
		event.setChunkHeader( d_chunkheader );
        d_event = event;
        d_rootnode.accept( this );
        // The stack is cleared after every event so values left by one event cannot leak into the
        // next.
        d_stack.clear();
      }
    }

    private ChunkHeader d_chunkheader = null;

    /**
     * Interpretation modes.
     */
    protected static final int INITMODE = 1;
    protected static final int RUNMODE = 2;

    public void setChunkHeader(ChunkHeader ch) {
        d_chunkheader = ch;
    }

    public Date getTime() {
        return d_time;
    }

    public void setGenerator(GeneratingIF generator) {
        d_generator = generator;
    }

    public GeneratingIF getGenerator() {
        return d_generator;
    }

    /* ------------------- modes ------------------------------ */
    protected int d_mode = 0; // 0, INITMODE or RUNMODE

    /* ------------------- stacks ------------------------------ */

    protected Incarnation d_incarnation; // pointer to top incarnation
    protected Map d_key; // pointer used for accessing top key
    protected State d_state;
    protected State d_firststate;
    protected State d_laststate;
    
    public static class Stack{
        private int d_capacity = 20;  // initial capacity, doubled when full
        private int d_sp = -1;          // stackpointer
        private Object[] d_array = new Object[d_capacity];
        
        
        public final Object pop(){
            // Popping an empty stack indexes -1 and throws; callers must keep pushes and pops
            // balanced.
            Object result = d_array[d_sp];
            d_array[d_sp] = null; // let gc work
            d_sp--;
            return result;
        }
        
        public final void push(Object o){
            d_sp++;
            // Growth happens when the pointer reaches capacity: 20 slots become 40, then 80,
            // copying the old contents each time.
            if(d_sp == d_capacity) {
                d_capacity *= 2;
                Object[] newarray = new Object[d_capacity];
                System.arraycopy(d_array,0,newarray,0,d_array.length);
                d_array = newarray;
            }
            d_array[d_sp] = o;
        }
        
        public Object peek(){
            return d_array[d_sp];
        }
        
        public final void clear(){
            for(int popper=0;popper<=d_sp;popper++) {
                d_array[popper] = null; // let gc work
            }
            d_sp = -1;
        }
        

        public final int size() {
            return d_sp + 1;
        }
        
    }
    
    public static Stack newStack() {
        return new Stack();
    }
    
    private Stack d_stack = new Stack();    // interpreter stack. 
    
    // interpreter data
    private Map d_states = new HashMap();  // all states
    private List d_initialstates = new LinkedList();       // initial states
    private Set d_incarnatedstates = new HashSet();   // This contains the states that need a visit and may generate events.
    private Set d_movedtostates = new HashSet();
	/**
	 * Keys are only loaded once. Interpreters created with the protected
	 * constructor share this map with their parent and only read it.
	 */
	private Map d_keys = new HashMap();     // keys
    
    
    private RootNode d_rootnode;

    /**
     * Creates a replica that shares the key data of the given interpreter.
     * @param parent interpreter whose keys are shared
     */
    protected Interpreter(Interpreter parent) {
        // Only the key map is shared; the replica has no root node or states and is only used to
        // visit key nodes during construction.
        d_keys = parent.d_keys;
    }

    /**
     * Stores the amount of states in the machine. Needed for making Incarnations.
     */
    private int d_statecount = 0;
    
    // Properties (~ init constants)
    private Properties d_properties = null;
    
    /**
     * Constructor.
     * This constructor will first gather keys in order to be able to generate keybindings.
     * Then it will loop through the states and:
     * 1) store all states in a HashMap keyed by name for later lookup
     * 2) add the initial states to the list of initial states
     * @param rootnode Actually a RootNode that is created by the parser. There are more
     * parser nodes, so this method can be called by a normal SyntaxNode too.
     */
    public Interpreter(SyntaxNode rootnode) {
        d_rootnode = (RootNode)rootnode;
        d_properties = new IniProperties(d_rootnode.getName(), "Submapper");
    	
    	/**
    	 * Used for extracting the keys.
    	 */
    	Interpreter keyvisitor = new Interpreter(this);

    	/**
    	 * Only need to extract the keys once.
    	 */
    	if(d_keys.size() == 0) {
	        // Key nodes hang to the right of the root node and are chained downwards; each one is
	        // visited by the replica, which writes into the shared map.
	        for(SyntaxNode keynode = rootnode.getRight();
	            keynode != null;
	            keynode = keynode.getDown() ){
	            keynode.accept(keyvisitor);        
	        }
    	}
        
	        
        StateNode statenode = (StateNode)rootnode.getDown();
        int index = 0;
        while(statenode != null) {
            
            // The index is the position of the state in the GML; d_statecount ends as the total
            // number and is passed to each new incarnation.
            State state = new State(statenode,index);
            d_states.put( statenode.getName(), state );
          
	        if(statenode.hasTrigger()){
	            // add the triggers to the state
	        	for(TriggerNode triggernode = statenode.getTriggers();
		        	triggernode != null;
		        	triggernode = (TriggerNode)triggernode.getDown()){
		            state.addTrigger(triggernode);
		        }
	        }

	        /**
	         * Initial states are collected in the list of initial states; the first
	         * state goes to the front of that list.
	         */
	        if(statenode.isInitial()) {
	            if(statenode.isFirst()){
	                // The first state is kept at position 0 so visitNode(RootNode) can drop it
	                // after the first event by checking only the head of the list.
	                d_initialstates.add(0,state); // first position...
	                d_firststate = state;
	            } else {
	                d_initialstates.add(state);
	            }
	        }
	        if(statenode.isLast()) {
	            d_laststate = state;
	        }

	        statenode = (StateNode)statenode.getDown();
	        ++index;
        }
        d_statecount = index;
    }

	// Platform type of the most recently created interpreter
	static String s_platformtype = "None";
	
    public static Interpreter newInterpreter(String platformtype) {
      String filename;
      try {
          filename = GensubIniPlatforms.gml(platformtype);
      } catch (GensubPlatformException e) {
          MainLogger.printStackTrace(e);
          throw new RuntimeException("No gml is specified for "+platformtype+"; "+
              "platform = "+GensubIniPlatforms.toString(platformtype) );
      }
      GMLParser parser = null;
        
        // check file existence
      File gmlfile=new File(filename);                   
      if (!gmlfile.exists()) throw new RuntimeException(
        "GML Parsing "+filename+" failed: "+
        "file does not exist"
      );
      
      try {

        // ---------------------------------------------
        // Read the machine from a file into a parser ...
        // ---------------------------------------------

	// the Properties class to use for the reader
      Properties properties = new IniProperties("GMLReader", 
               "nl.cyrofen.cea.gensub.matching.interpreter");
      String encoding = properties.getProperty("encoding");
      // Without an "encoding" property the GML file is read as ISO-8859-1.
      if (encoding==null) encoding = "ISO-8859-1";

        parser = new GMLParser(new InputStreamReader(
                  new FileInputStream(filename),encoding));
      } catch (IOException e) {
        throw new RuntimeException("GML Parsing "+filename+" failed:"+e);
      }
      
      try {
        // ---------------------------
        // ... ...and parse the parser
        // ---------------------------

        RootNode root = new RootNode(filename);
        // The whole file is parsed before any interpreter is built, so syntax and semantic errors
        // surface here as a RuntimeException.
        parser.TranslationUnit(root); // Parse the whole file
                                      // at once so we can catch semantic errors

		s_platformtype = platformtype;
        return new Interpreter( root );

      } catch (TokenMgrError e) {
        throw new RuntimeException("GML Parsing "+filename+" failed:"+e);
      } catch (ParseException e) {

        throw new RuntimeException("GML Parsing "+filename+" failed:"+e);
      }
    }
    
    /**
     * Lookup a state by name.
     * @param name Name of the state to be retrieved.
     * @return The requested state. 
     */
    public State getState(String name) {
        return (State)d_states.get(name);
    }

    /**
     * Returns the state currently being visited.
     */
    public State getCurrentState() {
        return d_state;
    }

    private void dumplist( String reason, Collection list ){
      if(d_debugmode) {
        Iterator i = list.iterator();
        d_log.message(reason);
        StringBuffer messageBuffer = new StringBuffer("");
        while(i.hasNext()){
          messageBuffer.append(" "+i.next());
        }
        d_log.message(messageBuffer.toString());
      }
    }
    
    /**
     * Adds a  state to the list of incarnated states.
     * @param s the state
     */
    public void addIncarnatedState(State s) {
        d_incarnatedstates.add(s);
        if(d_debugmode){
          d_log.message("incarnating state "+s);
          d_log.message("reservoir size "+d_events.size());
        }
        dumplist( "addIncarnatedState: States that have incarnations:", d_incarnatedstates);
    }
    
    /**
     * Removes a state from the list of incarnated states.
     * @param s the state
     */
    public void removeIncarnatedState(State s) {
        boolean removed = d_incarnatedstates.remove(s);
        if(d_debugmode) {
          if(removed) {
            d_log.message("killed state "+s);
            d_log.message("reservoir size "+d_events.size());
          } else d_log.warning("state "+s+" could not be removed");
        
          dumplist( "removeIncarnatedState: States that have incarnations:", d_incarnatedstates);
        }
    }

    /**
     * Finish filtering - move incarnations from other states into the last state
     * and visit it until no state has incarnations left.
     */
    public void finish() {
      Iterator incarnations;
      if(d_laststate != null) {
          do {
            if(d_debugmode)d_log.message("moving incarnations to last state");
            Iterator states = d_incarnatedstates.iterator();
            while(states.hasNext()) {
              State state = (State)states.next();
              // Incarnations are removed from the state while its iterator is in use; this relies
              // on State.iterator tolerating that removal.
              incarnations = state.iterator();
              while(incarnations.hasNext()) {
                  Incarnation incarnation = (Incarnation)incarnations.next();
                  state.remove(incarnation);
                  d_laststate.add(incarnation);
              }
              // The state is removed through the set iterator, so the outer loop stays valid; the
              // last state itself may also be dropped here and re-added by the visit.
              states.remove();
            }
            
            // Marking busy makes events generated by the last state queue up instead of running at
            // once; they are drained by processEvents just below.
            d_busy = true;
            // No current event while finishing; actions of the last state that read trigger values
            // would find d_event null.
            d_event = null;
            d_state = d_laststate;
            d_mode = RUNMODE;
            if(d_debugmode)d_log.message("entering last state");
            d_laststate.getNode().accept(this);
            if(d_debugmode)d_log.message("Processing events generated by last state");
            processEvents(); // may result in new incarnations inserted by addevent   
            d_busy = false;
            d_mode = 0;
          } while(d_incarnatedstates.size() != 0);
      }
      // Tables are cleared and any flushed state file is deleted even when there is no last state.
      if(d_tables != null) {
        d_tables.clear();
      }
      if(d_state_file != null) {
      	d_state_file.delete();
      	d_state_file = null;
      }
    }

    protected void pushString(String s) { 
        d_stack.push(s);
    }

    protected String popString() {
        return String.valueOf(d_stack.pop());
    }
    
    // interpreter principle:
    //
    // every returning node puts it's result on
    // the d_stack
    // this result may be: 
    //  - a value ranging Object
    //  - a boolean object
    //
    // these objects are kept in the 'stack' frame
    //
    // the parameters pushed to a function must be
    // consecutive push-operations on top of the stack
    // as if the functionNode was an operator...
    //
    // I.E.:
    // result:= 12;
    // 
    // becomes:
    //
    // PUSH 12
    // POP result
    //
    // and 
    //
    // result:=value+1.
    //
    // becomes:
    //
    // @value
    // PUSH 1
    // '+'
    // POP d_result
    //
    // I.E.:
    //
    // IF ev.value/etc IN 0,1,2
    // THEN
    //  result:=false
    // 
    // becomes:
    //
    // @ev
    // '/'
    // PUSH etc
    // '/'
    // PUSH value
    // '/'
    // 'IN'
    // PUSH 0
    // PUSH 1
    // PUSH 2
    // 'IF'
    // PUSH 0
    // 'result'
    // POP result
    // 'THEN'
    //
    // notice that the Interpreter stack is also accessed from outer methods


    // static boolean objects. null becomes false by invariant.
    private static final Object TRUE = new Boolean(true);
    private static final Object FALSE = null;
    
    protected void pushBoolean(boolean b) {
        if(b) {
            d_stack.push(TRUE);
        } else  {
            d_stack.push(FALSE);
        }
    }
    
    protected final boolean peekBoolean() {
        return d_stack.peek() != null;
    }

    protected final boolean popBoolean() {
        return d_stack.pop() != null;
    }
    
    public Map getKey(String key) {
        return (Map)d_keys.get(key);
    }

    // begin of visiting part..
    
    // **KEYNODE**
    public void visitNode(KeyNode node) {
    	d_key = new HashMap();    // create a new key-frame
        d_keys.put(node.getName(), d_key);
        
        for(SyntaxNode keyitemnode = node.getRight();
            keyitemnode != null;
            keyitemnode = keyitemnode.getDown()){
            keyitemnode.accept(this);
        }
    }
    
    public void visitNode(KeyItemNode node) {
        d_key.put(node.getName(), node.getValue());
    }
    
    protected void visitStates(Collection states,int mode) {
		d_mode = mode;
		
		/**
		 * Visiting a state may modify the given set, so iterate
		 * over a copy of it.
		 */
		Collection copy = new TreeSet(states);
		
		Iterator list = copy.iterator();
		while(list.hasNext()){
			d_state = (State)list.next();
			d_state.getNode().accept(this);
		}
	}
	
	public void addMovedToState(State s){
		// Each state is queued at most once until visitMovedToStates takes it out; it is also
		// marked as incarnated so later events visit it.
		if(!d_movedtostates.contains(s)){
			d_movedtostates.add(s);
			addIncarnatedState(s);
		} 
	}	
	
	protected void visitMovedToStates(){
		// Visiting a state may move incarnations to further states, which get added to the set;
		// the loop runs until no moved-to state is left.
		while(d_movedtostates.size() > 0){
			d_state = (State)d_movedtostates.iterator().next();
			d_movedtostates.remove(d_state);
			d_state.getNode().accept(this);
		}
	}
	
    // **ROOTNODE**
    /**
     * Entry point of the visiting...
     */
    public void visitNode(RootNode node) {

        // test the triggers of the initial states and of the states with incarnations
        visitStates( d_initialstates, INITMODE);
        // Incarnated states are tested in init mode too, so their triggers are evaluated against
        // the current event before any actions run.
        visitStates( d_incarnatedstates, INITMODE);

        // then run the actions of the triggered states
        visitStates( d_incarnatedstates, RUNMODE);
        
        // States reached during the run pass are visited straight away within the same event; the
        // mode is still RUNMODE here.
        visitMovedToStates();
        
        // the first state is only visited as an initial state the first time around
        if(d_initialstates.size() != 0 && d_initialstates.get(0) == d_firststate) {
            // After the first event the first state no longer spawns new incarnations; other
            // initial states keep doing so on every event.
            d_initialstates.remove(0);
        }
        
		d_mode = 0;
    }

	/**
	 * The trigger currently being evaluated, available to the slot nodes
	 * visited for it.
	 */
	private State.Trigger d_trigger = null;
    
    // **TRIGGERNODE**
    public void visitNode(TriggerNode node) {
    	boolean triggered = false;
    	SlotNode slotnode = (SlotNode)node.getRight();
    	SyntaxNode triggerexpression = node.getTriggerExpression();
    	
		// Slotless triggers leave the result of their expression on the stack for the state
		// visitor to pop.
		if(slotnode == null){
			/**
			 * Triggers without slots only evaluate their expression.
			 */
			triggerexpression.accept(this);
			return;
		}
		
		/**
		 * Search through the slots until a slotted expression evaluates true.
		 */
		for(;
			slotnode != null;
			slotnode = (SlotNode)slotnode.getDown()){
			slotnode.accept(this);
			// Each slot expression leaves one boolean; the loop stops at the first true one,
			// leaving slotnode pointing at it.
			if(popBoolean()) {
				break;
			}
		}

		/**
		 * If an eventslot expression was found, then loop through the slot
		 * combinations until the trigger expression as a whole evaluates true.
		 */
		if(slotnode != null){
			
			// tell the trigger about the found slot that's making it test again
			d_trigger.startSlotEvaluation(slotnode.getSlotName(),d_event);
			
			// Slot combinations are tried one after another until the trigger expression holds or
			// the trigger reports no more combinations.
			while(!triggered && d_trigger.nextSlotEvaluation()){ 
				
				/** 
				 * remember: it is possible that there is no expression here,
				 * take the event as it is then.
				 */
				if(triggerexpression == null){
					triggered = true;
					continue;
				}
			
				triggerexpression.accept(this);
				
				/**
				 * If the expression evaluated true, leave the loop.
				 */
				triggered = popBoolean();
			}
			// The trigger is told whether a combination matched, so it can keep or drop the
			// slotted events.
			d_trigger.endSlotEvaluation(triggered);
		}
		
		// Exactly one boolean is pushed; when no slot matched this is false.
		pushBoolean(triggered);
    }

	public void visitNode(SlotNode node){
		SyntaxNode booleanexpression = node.getSlotExpression();
		booleanexpression.accept(this);
	}

	/**
	 * Pushes the named value of the slotted event, or null if the slot holds no event.
	 * @param node slot value node
	 */
	public void visitNode(SlotValue node){
		PlatformEvent event = (PlatformEvent)d_trigger.getSlottedEvents()
			.get(node.getSlotName());
		if(event != null){
			d_stack.push(event.getProperty(node.getValueName()));
		} else {
		  d_stack.push(null);
		}
	}

    // **STATENODE**
    public void visitNode(StateNode state) {
        boolean triggered = true;

        switch(d_mode) {
	        case INITMODE:
	        
				/**
				 * In init mode the triggers are tested and initial states
				 * spawn an incarnation.
				 */
	
				if(!d_state.hasTriggerBeenTested()){
					if(state.hasTrigger()){
		
						triggered = false; /* fail by default */
						
						TriggerNode trigger = state.getTriggers();
						int index = 0;
						// Triggers are tried in order and the first that succeeds wins; index
						// keeps the State.Trigger in step with the trigger node.
						while(trigger != null && !triggered){
						    d_trigger = d_state.getTrigger(index);
							trigger.accept(this);
						    d_trigger = null;
	
						    /**
						     * If one of the triggers succeeded, then pass.
						     */
							triggered = popBoolean();
							
							trigger = (TriggerNode)trigger.getDown();
							
							++index;
						}
					}
					
					/**
					 * If the state trigger was successful, an initial state
					 * gets a new incarnation.
					 */
					if(state.isInitial() && triggered){
					    // An initial state whose trigger passes, or that has no trigger, starts a
					    // fresh incarnation sized for all states.
					    d_state.newIncarnation(d_statecount);
						addIncarnatedState(d_state);
					}
					
					/**
					 * And if at the end the triggering was successful, then make sure
					 * that this is taken into account.
					 */
					if(triggered){
						d_state.setTriggered(triggered);
					}
				}
				break;
			case RUNMODE:

	
			    if(state.hasTrigger()){
					// Untriggered states (no trigger) always run their actions; triggered states
					// use the result stored in init mode.
					triggered = d_state.isTriggered();
				}

			    SyntaxNode action = state.getRight();
		        if(triggered){
		        	SyntaxNode firstaction = action;
		        	
		            Iterator incarnations = d_state.iterator();	
					String statename = state.getName();
		        
		            while(incarnations.hasNext()) {
		            	
	                	d_incarnation = (Incarnation)incarnations.next();
	            	
	            	// store the current event under the name of this state
		            if(state.isInitial() || state.hasTrigger()) {
	            			d_incarnation.addEvent(statename, d_event);
		            }
	            	
	                	// insert the events fired by evaluating the trigger of this state
	            	if(state.hasTrigger()) {
	                		d_incarnation.addEvents(d_state.getTriggerEvents());
	            	}
	            
	
		            while(action != null) {
		                action.accept(this);
		                action = action.getDown();
		            }
		            // The action list is rewound so the next incarnation runs the same actions
		            // from the start.
		            action = firstaction;
		            
		            
	        	}
			
				/**
                 * Initial, final and untriggered states drop their incarnations
                 * once the actions have run.
                 **/
	            if(state.isInitial() || state.isFinal() || !state.hasTrigger() ) {
	                // Only states that have a trigger and are neither initial nor final keep
	                // incarnations to wait for later events.
	                d_state.clear();
		        }
			    
	            if(d_state.isEmpty()) {
	                removeIncarnatedState(d_state);
	            }
	        }
			
			// Reset after every run visit so the next event tests the triggers again; it runs even
			// when the state did not trigger.
			d_state.clearTriggerState();
			break;
        }
	}

    // **ASSIGNMENTNODE**
    // d_incarnation already contains the current incarnation

    public void visitNode(AssignmentNode node) {
        String lhs = node.getLHS();
        SyntaxNode stringexpression = node.getRight();
        
        // evaluate on stack
        stringexpression.accept(this);
        
        //assign
        Object rhs = d_stack.pop();
        // Values are stored on the current incarnation, so each incarnation keeps its own
        // variables.
        d_incarnation.setValue(lhs,rhs);
    
        if(d_debugmode) d_log.message("Assigning " + rhs + " to " + lhs);
    }
    
    
    // **LITERALNODE**
    public void visitNode(LiteralNode node) {
        d_stack.push(node.getValue());
    }
    
	/**
	 * Pushes an attribute of the current trigger event.
	 * @param node trigger value node
	 */
	public void visitNode(TriggerValueNode node){
	    Object value = d_event != null ? d_event.getProperty(node.getName()) : null;
		d_stack.push(value);
	}

	/**
	 * Pushes a field of the event saved for the given state in the current
	 * incarnation, or null if no such event was saved.
	 * @param node value node
	 */
    public void visitNode(ValueNode node) {
		PlatformEvent platformevent = d_incarnation.getEvent(node.getState());
		/**
		 * The value is pushed on the stack.
		 */
		if(platformevent != null){
			d_stack.push(platformevent.getProperty(node.getField()));
		} else {
		  d_stack.push(null);
		}
    }

    // **VARIABLENODE**
    public void visitNode(VariableNode node) {
        String name = node.getName();
        Object value = d_incarnation.getValue(name);
        d_stack.push(value);
    }
    
    // **FUNCTIONNODE**
    public void visitNode(FunctionNode node)  {
        // Parameters are pushed in order, so the last parameter is on top when the function pops
        // them.
        for(SyntaxNode parameter = node.getRight();
            parameter != null;
            parameter = parameter.getDown() ){
            parameter.accept(this);
        }
        
        InterpreterFunction function = (InterpreterFunction)node.getFunction();
        Object result = null;
        try {
            // The function is expected to pop its parameter count from the stack; one result is
            // always pushed afterwards.
            result = function.run(d_stack, node.getParameterCount(), d_incarnation, this);
        } catch (Exception e) {
            d_log.warning("GML: exception generated by function "+
                    node.getName()+" in "+d_rootnode.getName());
            d_log.printStackTrace(e);
            // Despite this message, the result pushed after a failure is null, which reads as
            // false.
            d_log.message("Returning 0");
        }
        d_stack.push(result);
    }

    // **IFNODE**
    public void visitNode(IfNode node) {
        /**
         * Evaluates the condition, then visits the then-node or, if present, the else-node.
         */
        SyntaxNode expression = node.getRight();
        expression.accept(this);
        boolean istrue = popBoolean();
        
        SyntaxNode thennode = expression.getDown();
        // The then-node always exists; the else-node is optional and follows it.
        SyntaxNode elsenode = thennode.getDown();

        if(istrue) {
            thennode.accept(this);
        } else if(elsenode != null) {
            elsenode.accept(this);
        }
    }

    // **THENNODE**
    public void visitNode(ThenNode node) {
        SyntaxNode action = node.getRight();
        while(action != null) {
            action.accept(this);
            action = action.getDown();
        }
    }

    // **ELSENODE**
    public void visitNode(ElseNode node) {
        SyntaxNode action = node.getRight();
        while(action != null) {
            action.accept(this);
            action = action.getDown();
        }
    }

    // **BOOLEANNODE**
    // all nodes 'right' to this node contain a booleanexpression.
    // all terms are pushed, leaving the result on the stack.
    public void visitNode(BooleanNode node) {
        SyntaxNode term = node.getRight();
        // The first term pushes its boolean; an optional second term is an And or Or node that
        // consumes it and pushes the combined result.
        term.accept(this);
        term = term.getDown();
        if(term != null) {
            term.accept(this);
        }
        // Negation is applied with xor: a true result with a negated node gives false, and false
        // with a negated node gives true.
        pushBoolean(popBoolean()^node.isNegated());
    }
    
    // **ANDNODE**
    // note: the separate pushBoolean() is a part of this optimized Or/And visitor which includes
    // the expression and BooleanNode;
    public void visitNode(AndNode node) {
        // The left operand was already pushed by the preceding term; the operator pops it rather
        // than evaluating it.
        boolean leftside = popBoolean();
        // optimization: if the first is false then don't even test the second one.
        if(leftside) {
            SyntaxNode right = node.getDown();
            right.accept(this);
            boolean rightside = popBoolean();
            pushBoolean(leftside&&rightside);
            SyntaxNode nextop = right.getDown();
            // A further And or Or in the chain consumes the result just pushed, evaluating left to
            // right without precedence.
            if(nextop != null) nextop.accept(this);
        } else {
            // When the left side is false the right operand is skipped and false is pushed; a
            // later operator in the chain still consumes it.
            pushBoolean(false);
            SyntaxNode nextop = node.getDown().getDown();
            if(nextop != null) nextop.accept(this);
        }
    }

    // **ORNODE**
    // note: the separate pushBoolean() is a part of this optimized Or/And visitor which includes
    // the expression and BooleanNode;
    public void visitNode(OrNode node) {
        boolean leftside = popBoolean();
        // optimization: if the first is true then don't even test the second one.
        if(!leftside) {
            SyntaxNode right = node.getDown();
            right.accept(this);
            boolean rightside = popBoolean();
            pushBoolean(leftside||rightside);
            SyntaxNode nextop = right.getDown();
            if(nextop != null)nextop.accept(this);
        } else {
           // When the left side is true the right operand is skipped and true is pushed; a later
           // operator in the chain still consumes it.
           pushBoolean(true);
           SyntaxNode nextop = node.getDown().getDown();
           if(nextop != null)nextop.accept(this);
        }
    }
    
    /**
     * Either compared value may be null.
     */
    // **COMPARENODE**
    public void visitNode(CompareNode node) {
        SyntaxNode leftnode = node.getRight();
        SyntaxNode rightnode = leftnode.getDown();

        leftnode.accept(this);
        rightnode.accept(this);

        // The right operand was pushed last, so it is popped first.
        Object right = d_stack.pop();
        Object left = d_stack.pop();

        try {
            // Compare failures from bad numbers or mismatched types are logged and count as false
            // rather than aborting the event.
            pushBoolean(node.compare(left,right));
        } catch(NumberFormatException nfe) {
            String type = node.getType();
            d_log.warning("numeric compare failed:"+left+" ("+type+") "+right);
            pushBoolean(false);
        } catch(ClassCastException cce) {
            String type = node.getType();
            d_log.warning("String compare failed :"+left+" ("+type+") "+right);
            pushBoolean(false);
        }
    }
    
    // **CASENODE**
    public void visitNode(CaseNode node) {
        SyntaxNode stringexpression = node.getRight();
        stringexpression.accept(this);
        // String.valueOf turns a null value into the text "null", which is then looked up as a
        // branch name.
        String value = popString();
        SyntaxNode branch = node.getBranch(value);
        if(branch != null) {
            branch.accept(this);
        } else {
            // The otherwise branch, if any, follows the expression node.
            SyntaxNode otherwise = stringexpression.getDown();
            if(otherwise != null) {
                otherwise.accept(this);
            }
        }
    }
    
    /**
     * Return the attribute as set in the GML.
     */
    public String getProperty(String key) {
        return d_properties.getProperty(key);
    }

    /**
     * This builds up a string describing the incarnations active in a run of the matching library.
     */
    public String getIncarnationDescription( ) {
        StringBuffer result = new StringBuffer();
        // States are listed in their natural ordering, separated by commas.
        Iterator states = (new TreeSet(d_states.values())).iterator();
        while(states.hasNext()) {
        	result.append(states.next());
        	if(states.hasNext()) {
        		result.append(",");
        	}
        }
        return result.toString();
    }
	
    Map d_tables = new HashMap();
    public static final int MAX_TABLE_ENTRIES = 10000;
	
	/**
	 * Returns the named table, restoring flushed state first if needed.
	 * 
	 * @param tablename name of the table
	 * @return the table
	 */
	public Map getTable( String tablename ) {
	  // A null table map means the tables were flushed to disk; they are read back before the
	  // first access.
	  if(d_tables == null) restoreState();
	  Map result = (Map) d_tables.get( tablename );
	  if(result == null) {
	    /**
     	 * Tables are created when first needed.
	     */
		result = new CacheMap(1000, MAX_TABLE_ENTRIES);
	    d_tables.put( tablename, result );
	  }
	  return result;
    }
    
    // state flushing members
	static int s_interpreter_count = 1;
    private File d_state_file = null;
    
    public void flushState(String prefix) {
      if(d_tables != null) {
        // The shared counter keeps file names unique across interpreters in this process, for
        // example prefix.tables.1 then prefix.tables.2.
        File state_file = new File(d_localfilesystem+"/"+prefix+".tables."+s_interpreter_count);
        d_log.message("GML Interpreter: Saving state to "+state_file);
      
        try {
          OutputStream os =
            new BufferedOutputStream(
              new FileOutputStream(state_file), 32000
            );
          // Raw deflate without header is used; restoreState must use a matching Inflater with
          // nowrap set.
          Deflater deflater = new Deflater(Deflater.BEST_SPEED,true);
          DeflaterOutputStream gos =
            new DeflaterOutputStream(os,deflater); 
          ObjectOutputStream oos = new ObjectOutputStream(gos);
        
          oos.writeObject(d_tables);
          oos.close();
        
          // Tables are released only after a complete write; on failure they stay in memory and
          // nothing is recorded as flushed.
          d_tables = null;
          ++s_interpreter_count;
          d_state_file = state_file;
          d_log.message("GML Interpreter: Saved state successfully");
        }
        catch(IOException ioe) {
          d_log.warning("Failed to flush tables to "+state_file+": "+ioe);
        }
      } else {
        // Flushing twice without restoring in between writes nothing.
        d_log.warning("GML Interpreter: Already saved state to "+d_state_file);
      }
    }
  
    /**
     * Restores the tables from disk if they were flushed; otherwise, or when reading fails, it
     * starts with an empty map.
     */
    protected void restoreState() {
      
      if(d_state_file != null) {
        d_log.message("GML Interpreter: Restoring state from "+d_state_file);
      
        try {
          InputStream is = new  
            BufferedInputStream(
              new FileInputStream(d_state_file),32000
            );
          Inflater inflater = new Inflater(true);
          InflaterInputStream gis =
            new InflaterInputStream(is,inflater);
          ObjectInputStream ois = new ObjectInputStream(gis);
    
          d_tables = (Map)ois.readObject();
          ois.close();
          
          d_log.message("GML Interpreter: Restored state successfully");
        }
        catch(Exception e) {
          d_log.warning("Failed to restore tables from "+d_state_file+": "+e);
        }
        finally {
          // The file is deleted even when restoring fails, so tables that could not be read are
          // lost and replaced by an empty map.
          d_state_file.delete();
          d_state_file = null;
        }
      }
      if(d_tables == null) {
        d_tables = new HashMap();
      }
    }
}
