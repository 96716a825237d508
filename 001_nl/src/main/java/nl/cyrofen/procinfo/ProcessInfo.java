/*
 * Static helpers over native process queries from the ProcLib library: process id, PID validity,
 * command line, application name and CPU time. loadLibrary must succeed before any native method
 * is called, or the JVM throws UnsatisfiedLinkError. CPU usage is derived from two snapshots, each
 * pairing wall-clock millis with native CPU time. isJavaProcess matches the native application
 * name for a PID against a java or javaw pattern.
 */
package nl.cyrofen.procinfo;

import java.util.Stack;

public class ProcessInfo
{
    static final String JAVA_EXE = ".*javaw?(\\.exe)?$";
    static final String ENGINE = "nl.cyrofen.gem2beat.Engine";
    static final String DUPLICATE_LINK = "already loaded in another classloader";
    static final String CLASS = "nl.cyrofen.procinfo.ProcessInfo";

    /**
     * Minimum number of wall-clock milliseconds between two snapshots that getProcessCPUUsage will
     * accept.
     */
    public final static int MIN_ELAPSED_TIME = 100;

    public static final class CPUUsageSnapshot {
        private final long d_time;
        private final long d_cpuTime;
        
        private CPUUsageSnapshot
        (
                long time,
                long CPUTime
         )
        {
            d_time=time;
            d_cpuTime=CPUTime;
        }        
    }
    
    private static final String PROCLIB = "ProcLib";

    public static CPUUsageSnapshot makeCPUUsageSnapshot()
    {
        return new CPUUsageSnapshot
                (
                        System.currentTimeMillis(),
                        getProcessCPUTime()
                 );
    }

    public static double getProcessCPUUsage(CPUUsageSnapshot start, CPUUsageSnapshot end)
    {
        if (start == null)
        {
            throw new IllegalArgumentException("null input: start");
        }
        if (end == null)
        {
            throw new IllegalArgumentException("null input: end");
        }
        if (end.d_time<start.d_time+MIN_ELAPSED_TIME)
        {
            throw new IllegalArgumentException("end time must be at least "+MIN_ELAPSED_TIME+" ms later than start time");
        }

        // Result is CPU-time units per wall-clock millisecond: CPU 50 to 250 over time 1000 to
        // 1500 gives 200/500 = 0.4.
        return (double)(end.d_cpuTime-start.d_cpuTime)/(end.d_time-start.d_time);
    }

    /* Native methods */
    public static native int getProcessID();
    public static native boolean isProcessIDValid(int pid);
    public static native String getCommandLine();
    public static native String getApplicationName(int pid);
    public static native long getProcessCPUTime();
    public static native double getProcessCPUUsage();

    public static boolean isJavaProcess(int pid) 
    {
        boolean result = false;

        String name = getApplicationName(pid);
        // Matches names ending in java or javaw, with or without .exe, in any letter case, with any
        // leading path.
        result = name.toLowerCase().matches(JAVA_EXE);

        return result;
    }

  private static Stack nativeLibraryContext=new Stack();
  public static void loadLibrary()
  {
    try
    {
      System.loadLibrary(PROCLIB);
    }
    catch (UnsatisfiedLinkError e)
    {
      //check if load failed because it was already loaded in another classloader
      if (e.toString().indexOf(DUPLICATE_LINK) >= 0)
      {
        //ignore
        System.out.println
        (
          new StringBuffer()
            .append("WARNING::")
            .append(DUPLICATE_LINK)
            .toString()
        );
      }
      else
      {
        System.out.println
        (
          new StringBuffer()
            .append("ERROR::")
            .append(e)
            .toString()
        );
        // Any other link error is printed and rethrown, while a library already loaded by another
        // classloader lets loadLibrary return normally.
        throw e;
      }
    }
  }
}
