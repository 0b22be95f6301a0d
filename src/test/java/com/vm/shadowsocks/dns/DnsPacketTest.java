package com.vm.shadowsocks.dns;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

/** The DNS name coding that dns/Question uses (plain JUnit: no Android classes involved). */
public class DnsPacketTest {

    @Test
    public void aQuestionRoundTrips() {
        Question question = new Question();
        question.Domain = "www.example.com";
        question.Type = 1;
        question.Class = 1;
        ByteBuffer buffer = ByteBuffer.allocate(64);
        question.ToBytes(buffer);
        assertEquals(17 + 4, question.Length());

        buffer.flip();
        Question read = Question.FromBytes(buffer);
        assertEquals("www.example.com", read.Domain);
        assertEquals(1, read.Type);
        assertEquals(1, read.Class);
        assertEquals(21, read.Length());
    }

    @Test
    public void readsCompressedNames() {
        // a 12-byte header, "example.com" at offset 12, then "www" + a pointer to offset 12
        ByteBuffer packet = ByteBuffer.allocate(64);
        packet.position(12);
        DnsPacket.WriteDomain("example.com", packet);
        int second = packet.position();
        packet.put((byte) 3).put((byte) 'w').put((byte) 'w').put((byte) 'w');
        packet.put((byte) 0xC0).put((byte) 12);
        int end = packet.position();

        packet.position(second);
        packet.limit(end);
        assertEquals("www.example.com", DnsPacket.ReadDomain(packet, packet.arrayOffset()));
        assertEquals(end, packet.position());
    }

    @Test
    public void writesTheRootAsOneZeroByte() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        DnsPacket.WriteDomain("", buffer);
        assertEquals(1, buffer.position());
        buffer.flip();
        assertEquals("", DnsPacket.ReadDomain(buffer, 0));
    }
}
