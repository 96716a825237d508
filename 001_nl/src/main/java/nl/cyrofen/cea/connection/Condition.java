/*
 * A boolean flag threads can block on: set(true) wakes every waiter and set(false) only clears it.
 * waitForTruth waits until the flag is true; the timed form waits at most once and returns
 * whatever the flag holds then.
 */
package nl.cyrofen.cea.connection;

public class Condition {
	boolean d_status;
	
	public Condition(boolean status) {
		d_status = status;
	}
	
	public synchronized void set(boolean newstatus) {
		d_status = newstatus;
		if (newstatus) notifyAll();
	}
	
	public synchronized boolean isTrue() {
		return d_status;
	}
	
	public synchronized boolean waitForTruth() throws InterruptedException {
		while(!d_status) {
			wait();
		}
		return d_status;
	}
	
	
	//wait for true with given timeout
	public synchronized boolean waitForTruth(long timeout) throws InterruptedException {
		if (!d_status) wait(timeout);
		return d_status;
	}
}
