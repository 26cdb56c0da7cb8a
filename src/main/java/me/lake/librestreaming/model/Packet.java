/*
 * One queued media payload plus its MediaType key.
 */
package me.lake.librestreaming.model;

public class Packet {
    public byte[] data;
    public int type;
}
