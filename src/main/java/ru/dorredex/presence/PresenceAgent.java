/*
 * Java agent entry point that starts presence reporting as the game JVM launches; the agent
 * argument is the path of a session properties file.
 */
package ru.dorredex.presence;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.Properties;

public final class PresenceAgent {
    /**
     * Start time in epoch seconds, used by the 10-second check and as the activity's start
     * timestamp.
     */
    private static final long started = System.currentTimeMillis() / 1000;
    private static final long pid = ProcessHandle.current().pid();

    /**
     * Registers the transformer before starting the worker, so class loads from then on are seen.
     * Any failure, such as an unreadable session file, is swallowed so the game still starts.
     */
    public static void premain(String sessionPath, Instrumentation instrumentation) {
        try {
            Properties session = PresenceFiles.load(Path.of(sessionPath));
            MinecraftObservation observation = new MinecraftObservation(session, started);
            instrumentation.addTransformer(observation);
            PresenceWorker worker = new PresenceWorker(observation, new PresenceFiles(session, pid, started), pid);
            Thread workerThread = new Thread(worker, "Dorredex Discord Presence");
            workerThread.setDaemon(true);
            workerThread.start();
        } catch (Throwable ignored) {}
    }
}
