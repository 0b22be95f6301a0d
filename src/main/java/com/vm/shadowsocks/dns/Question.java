/*
 * Reads and writes one DNS question entry (domain, type, class) at a buffer's position, and
 * records where the entry starts and how many bytes it spans. Reading measures that offset from
 * the start of the backing array; writing measures it as a plain buffer position.
 */
package com.vm.shadowsocks.dns;

import java.nio.ByteBuffer;

public class Question {

    public static Question FromBytes(ByteBuffer buffer) {
        Question q = new Question();
        q.offset = buffer.arrayOffset() + buffer.position();
        // Passes the array offset to the name reader as its base.
        q.Domain = DnsPacket.ReadDomain(buffer, buffer.arrayOffset());
        q.Type = buffer.getShort();
        q.Class = buffer.getShort();
        q.length = buffer.arrayOffset() + buffer.position() - q.offset;
        return q;
    }

    public String Domain;
    public short Type;
    public short Class;

    private int offset;
    private int length;

    public int Length() {
        return this.length;
    }

    public int Offset() {
        return this.offset;
    }

    public void ToBytes(ByteBuffer buffer) {
        // Unlike FromBytes, this offset is not shifted by arrayOffset.
        this.offset = buffer.position();
        DnsPacket.WriteDomain(this.Domain, buffer);
        buffer.putShort(this.Type);
        buffer.putShort(this.Class);
        this.length = buffer.position() - this.offset;
    }

}
