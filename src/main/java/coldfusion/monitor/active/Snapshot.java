package coldfusion.monitor.active;

import java.util.Map;

/**
 * What the server was doing at one moment: the JVM's memory and the stack of every thread.
 */
public class Snapshot {

    public final long time = System.currentTimeMillis();
    public final Map memory;
    public final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

    public Snapshot(Map memory) {
        this.memory = memory;
    }
}
