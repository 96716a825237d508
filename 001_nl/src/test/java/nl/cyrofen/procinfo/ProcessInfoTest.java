package nl.cyrofen.procinfo;

import static org.junit.Assert.*;

import org.junit.Test;

/** A live lock holder is recognised: this process is a valid Java process on this platform. */
public class ProcessInfoTest {

    @Test
    public void thisProcessIsALiveJavaProcess() {
        // Loaded before the native queries below.
        ProcessInfo.loadLibrary();
        int pid = ProcessInfo.getProcessID();
        assertTrue(ProcessInfo.isProcessIDValid(pid));
        // The application name is the failure message, so a failure shows what the process was
        // taken for.
        assertTrue(ProcessInfo.getApplicationName(pid), ProcessInfo.isJavaProcess(pid));
    }
}
