/*
 * Reads and writes the 8-byte IPC frame header: a little-endian opcode, then a little-endian
 * payload length, followed by the payload.
 */
package ru.dorredex.presence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class DiscordFrames {
    record Header(int opcode, int size) {}

    /**
     * data must hold at least 8 bytes.
     */
    static Header header(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = buffer.getInt();
        int size = buffer.getInt();
        // Rejects negative lengths and any above 1,048,576 bytes before the caller allocates a
        // buffer of that size.
        if (size < 0 || size > 1_048_576) throw new IOException("Invalid IPC frame");
        return new Header(opcode, size);
    }

    static byte[] encode(int opcode, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(opcode).putInt(payload.length).put(payload).array();
    }
}
