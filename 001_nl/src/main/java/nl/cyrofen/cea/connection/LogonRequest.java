/*
 * Logon request whose value is built afresh on each getValue call as a two-item list, name first
 * and password second, under a fixed command number. ConnectionFactoryImpl sends it when opening a
 * logged-on connection.
 */
package nl.cyrofen.cea.connection;

import nl.cyrofen.cea.chunk.ObjValItem;

public class LogonRequest extends Request.Null {
	String d_name;
	String d_password;
	
	public LogonRequest(String name,String pwd) {
		d_name = name;
		d_password =pwd;
	}
	
	public ObjValItem getValue() {
		ObjValItem value = new ObjValItem();
		
		ObjValItem name = new ObjValItem();
		name.set(d_name);
		
		ObjValItem password = new ObjValItem();
		password.set(d_password);
		
		value.add(name);
		value.add(password);
		return value;
	}
	
	public int getCommand() {
		return 2010;
	}
	
	public String toString() {
		return "LOGIN("+d_name+","+d_password+")"; 
	}

}
