/*
 * Builds the ordered list of Discord IPC endpoints to try. On Windows these are ten named pipes.
 * Elsewhere they are ten socket names under each candidate directory, taken from environment
 * variables, /tmp and the Flatpak app directory.
 */
package ru.dorredex.presence;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

final class DiscordEndpoints {
    static List<String> candidates(boolean windows, Function<String,String> env) {
        // A LinkedHashSet keeps the variables' order and drops a directory named by two variables,
        // so no path is produced twice.
        Set<String> roots = new LinkedHashSet<>();
        for (String name : List.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")) {
            String value = env.apply(name);
            if (value != null && !value.isEmpty()) roots.add(value);
        }
        roots.add("/tmp");
        String runtime = env.apply("XDG_RUNTIME_DIR");
        // Flatpak builds of Discord place their socket under the app directory
        if (runtime != null) roots.add(Path.of(runtime, "app/com.discordapp.Discord").toString());
        List<String> result = new ArrayList<>();
        // The index is the outer loop, so every root is listed for index 0 before any root for
        // index 1.
        for (int index = 0; index < 10; index++) {
            if (windows) {
                // The \\.\ form of the pipe name, as Path.of refuses the ? of \\?\.
                result.add("\\\\.\\pipe\\discord-ipc-" + index);
            } else {
                for (String root : roots) result.add(Path.of(root, "discord-ipc-" + index).toString());
            }
        }
        return result;
    }
}
