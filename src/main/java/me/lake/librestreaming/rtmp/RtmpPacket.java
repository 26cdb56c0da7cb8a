package me.lake.librestreaming.rtmp;

/**
 * One packet cut out of the stream by PacketParser. offset holds how many bytes the parser had
 * stored for it, end marker bytes included.
 */
public class RtmpPacket {
    public int offset;
    public byte[] data;
}
