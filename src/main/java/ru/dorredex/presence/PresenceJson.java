/*
 * Builds the activity object as JSON text and quotes strings for it.
 */
package ru.dorredex.presence;

final class PresenceJson {
    static String activity(String details, String version, long started) {
        return "{\"type\":0,\"details\":" + json(details) + ",\"state\":" + json("Minecraft " + version) +
                ",\"timestamps\":{\"start\":" + started + "}}";
    }

    static String json(String value) {
        StringBuilder builder = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '\\' || character == '"') builder.append('\\').append(character);
            else if (character < 32) builder.append(String.format("\\u%04x", (int) character));
            else builder.append(character);
        }
        return builder.append('"').toString();
    }
}
