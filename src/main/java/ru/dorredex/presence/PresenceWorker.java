/*
 * Runs the presence loop every 3 seconds on the agent's daemon thread. Each pass snapshots the
 * game, rereads the configuration, connects or drops Discord as needed, sends the activity when it
 * changed, and writes the state file. Only this thread touches rpc and the last-sent values; any
 * failure in a pass drops the connection so the next pass starts afresh.
 */
package ru.dorredex.presence;

import java.util.Properties;

final class PresenceWorker implements Runnable {
    private final MinecraftObservation observation;
    private final PresenceFiles files;
    private final long pid;
    private DiscordRpc rpc;
    /**
     * Empty means nothing has been sent on this connection; real activity text is never empty.
     */
    private String lastActivity = "";
    private String lastClient = "";

    PresenceWorker(MinecraftObservation observation, PresenceFiles files, long pid) {
        this.observation = observation;
        this.files = files;
        this.pid = pid;
    }

    @Override public void run() {
        try {
            while (true) {
                // A failed pass only disconnects; just an interrupt during sleep leaves the loop.
                try { update(); } catch (Throwable ignored) { disconnect(); }
                Thread.sleep(3000);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            disconnect();
        }
    }

    private void update() throws Exception {
        observation.snapshot();
        Properties properties = files.configuration();
        String clientId = properties.getProperty("clientId", "");
        boolean enabled = Boolean.parseBoolean(properties.getProperty("enabled", "false"));
        configure(clientId, enabled);
        publishActivity();
        // Connected means enabled, connected and READY received.
        files.writeState(observation.details(), enabled && rpc != null && rpc.ready());
    }

    private void configure(String clientId, boolean enabled) {
        // Drops the connection when disabled, when the client id changed, or when it is no longer
        // alive.
        if (!enabled || !clientId.equals(lastClient) || rpc != null && !rpc.alive()) disconnect();
        lastClient = clientId;
        // Only a 15 to 22 digit id is tried; if no endpoint answers, rpc stays null and the next
        // pass tries again.
        if (enabled && clientId.matches("[0-9]{15,22}") && rpc == null) rpc = DiscordRpc.connect(clientId, pid);
    }

    private void publishActivity() throws Exception {
        String activity = files.activity(observation.details());
        // Nothing is sent before READY. A failed send throws, and the resulting disconnect clears
        // lastActivity, so the activity is sent again after reconnecting.
        if (rpc != null && rpc.ready() && !activity.equals(lastActivity)) {
            rpc.activity(activity);
            lastActivity = activity;
        }
    }

    private void disconnect() {
        if (rpc != null) rpc.close();
        rpc = null;
        // Clearing this makes the next connection send the current activity even if it is
        // unchanged.
        lastActivity = "";
    }
}
