package com.vm.shadowsocks.dns;

import java.nio.ByteBuffer;

/**
 * DNS name encoding for the Shadowsocks DNS proxy (lineage: dawei101/shadowsocks-android-java).
 * Only the name reading and writing that {@link Question} uses; the DNS proxy itself is part of the engine,
 * which is not rebuilt.
 */
public class DnsPacket {

    /**
     * Reads a domain name at the buffer's position, following compression pointers, which count from the DNS
     * header at {@code dnsHeaderOffset} in the buffer's array.
     */
    public static String ReadDomain(ByteBuffer buffer, int dnsHeaderOffset) {
        // end is an index into the backing array, like dnsHeaderOffset and every pointer target.
        return readDomain(buffer, dnsHeaderOffset, buffer.arrayOffset() + buffer.limit(), 0);
    }

    private static String readDomain(ByteBuffer buffer, int dnsHeaderOffset, int end, int depth) {
        StringBuilder sb = new StringBuilder();
        int len;
        while (buffer.hasRemaining() && (len = (buffer.get() & 0xFF)) > 0) {
            // Both top bits set marks a pointer; e.g. C0 0C points 12 bytes past the header. A
            // pointer always ends the name.
            if ((len & 0xC0) == 0xC0) {
                // a pointer: the low 6 bits of this byte and the next byte give the offset from the header
                int pointer = ((len & 0x3F) << 8) | (buffer.get() & 0xFF);
                int start = dnsHeaderOffset + pointer;
                // After 16 nested pointers, or with a target past the end, the pointer is dropped
                // so loops end; the name read so far is returned.
                if (depth < 16 && start < end) {
                    ByteBuffer target = ByteBuffer.wrap(buffer.array(), start, end - start);
                    sb.append(readDomain(target, dnsHeaderOffset, end, depth + 1));
                }
                return sb.toString();
            }
            while (len > 0 && buffer.hasRemaining()) {
                sb.append((char) (buffer.get() & 0xFF));
                len--;
            }
            sb.append('.');
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '.') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /** Writes a domain name as length-prefixed labels ending with a zero byte. */
    public static void WriteDomain(String domain, ByteBuffer buffer) {
        if (domain == null || domain.isEmpty()) {
            buffer.put((byte) 0);
            return;
        }
        // Empty labels are skipped, so "a.com." and "a..com" encode like "a.com". Example: "a.bc"
        // gives 01 61 02 62 63 00.
        for (String label : domain.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            buffer.put((byte) label.length());
            for (int i = 0; i < label.length(); i++) {
                buffer.put((byte) label.charAt(i));
            }
        }
        buffer.put((byte) 0);
    }
}
