package nl.cyrofen.cea.connection;

import nl.cyrofen.cea.chunk.ObjValItem;

//a generic request which can  be used to submit anything to  the louise  server
//note generic request supports all types of ObjValItems for value explicitely.
public class GenericRequest implements Request {
	private static final ObjValItem DEFAULT_OWNER = ObjValItem.objIdCreate("0.0.0");
	
	
	/**
	 * Command 6000 and these destination ids apply until set explicitly.
	 */
	int d_command=6000;
	String d_name = "GENERIC";
	ObjValItem d_val = new ObjValItem();
	ObjValItem destinationAgent = ObjValItem.objIdCreate("12.1.1");
	ObjValItem destinationAdapter = ObjValItem.objIdCreate("1.2.4.24");
	//obj id object id extenstion info 0.0.0
	ObjValItem owner = DEFAULT_OWNER;
	
	
	public GenericRequest() {
		
	}
	
	/**
	 * this() keeps the field defaults; only command and value are replaced.
	 */
	public GenericRequest(int command, ObjValItem val) {
		this();
		setCommand(command);
		setValue(val);
	}
	
	
	public void setValue(ObjValItem val) {
		d_val = val;
	}

	
	public ObjValItem getValue() {
		return d_val;
	}

	
	public void setCommand(int command) {
		d_command = command;
	}

	
	/**
	 * No-op; replies are not reported back to this request.
	 */
	public void replyReceived(Reply rep) {
		
	}

	
	public int  getCommand() {
		return d_command;
	}
	
	/**
	 * With defaults this renders as "GENERIC:6000(" followed by the value and ")".
	 */
	public String toString() {
		return d_name+":"+d_command+"("+d_val+")";
	}
	
	void setName(String name) {
		d_name = name;
	}

	public void setDestinationAgent(ObjValItem v) {
		destinationAgent=v;
	}
	
	public ObjValItem getDestinationAgent() {
		return destinationAgent;
	}
	
	public void setDestinationAdapter(ObjValItem v) {
		destinationAdapter=v;
	}
	
	public ObjValItem getDestinationAdapter() {
		return destinationAdapter;
	}
	
	//obj id object id extenstion info 0.0.0
	public void setOwner(ObjValItem anOwner){
		owner = anOwner;
	}
	
	public ObjValItem getOwner() {
		return owner;
	}
	
}
