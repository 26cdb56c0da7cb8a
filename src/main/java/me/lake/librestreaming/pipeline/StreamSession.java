/*
 * Ties a connection to a packet parser: start builds a new pair, forwards every chunk the
 * connection receives into the parser and every parsed packet to the listener, then sends the
 * source string and starts the connection. A remote disconnect stops the session before telling
 * the listener.
 */
package me.lake.librestreaming.pipeline;

import me.lake.librestreaming.rtmp.RtmpPacket;

public class StreamSession {

    private StreamConnection connection;
    private PacketParser parser;
    private boolean running;
    /**
     * Both wired callbacks call this without a null check, so it must be set before start.
     */
    private PacketListener listener;
    
    public interface PacketListener {
        void onPacket(RtmpPacket packet);
        void onDisconnect();
    }

    public void setListener(PacketListener value) {
        listener = value;
    }

    private void wireCallbacks() {
        connection.setListener(new StreamConnection.Listener() {
            @Override
            public void onData(byte[] data, int size) {
                parser.feed(data, size);
            }

            @Override
            public void onDisconnect() {
                // The remote end closed: the session stops as if stop() had been called.
                stop();
                listener.onDisconnect();
            }
        });

        parser.setHandler(new PacketParser.PacketHandler() {
            @Override
            public void onPacket(RtmpPacket packet) {
                listener.onPacket(packet);
            }
        });
    }

    private void createComponents() {
        connection = new StreamConnection();
        parser = new PacketParser();
        
        wireCallbacks();
    }

    /**
     * Messages are ignored before start and after stop, when connection is null.
     */
    public void sendMessage(String msg) {
        if (connection != null) {
            connection.send(msg);
        }
    }
    
    public void start(String source) {
        running = true;
        
        // Each start makes fresh components, so a stopped session can be started again.
        createComponents();
        
        connection.send(source);
        connection.start();
    }

    public synchronized void stop() {
        // Only tears down after start(); calling it twice does nothing the second time. A remote
        // drop calls it from the connection's thread.
        if (running) {
            connection.shutdown();
            connection = null;
            
            parser.stop();
            parser = null;
            
            running = false;
        }
    }

    public void onStarted() {
    }

    public void onStopped() {
    }
}
