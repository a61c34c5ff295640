/*
 * Holds the worker's file-backed input and output. The session properties name a configuration
 * file, reread on each call, and a state file. The state file receives JSON with the pid, the
 * connection flag, the write time in milliseconds and the current activity.
 */
package ru.dorredex.presence;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class PresenceFiles {
    private final Properties session;
    private final long pid;
    private final long started;

    PresenceFiles(Properties session, long pid, long started) {
        this.session = session;
        this.pid = pid;
        this.started = started;
    }

    /**
     * Rereads the file on every call, so edits to clientId or enabled take effect on the worker's
     * next pass.
     */
    Properties configuration() throws IOException {
        return load(Path.of(session.getProperty("config")));
    }

    String activity(String details) {
        return PresenceJson.activity(details, session.getProperty("version", ""), started);
    }

    /**
     * Loading through a UTF-8 Reader lets non-Latin values read as written, unlike stream loading,
     * which uses ISO-8859-1.
     */
    static Properties load(Path path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * connected is computed by the caller; updatedAt is in milliseconds while the activity start
     * is in seconds.
     */
    void writeState(String details, boolean connected) throws IOException {
        Path state = Path.of(session.getProperty("stateFile"));
        String json = "{\"pid\":" + pid + ",\"connected\":" + connected +
                ",\"updatedAt\":" + System.currentTimeMillis() +
                ",\"activity\":" + activity(details) + "}";
        // Write to a temporary sibling first so readers never see a partial file
        Path temporary = state.resolveSibling(state.getFileName() + ".part-" + pid);
        Files.writeString(temporary, json, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, state, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException error) {
            Files.move(temporary, state, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
