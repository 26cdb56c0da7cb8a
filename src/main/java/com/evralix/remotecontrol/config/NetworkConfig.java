/*
 * Contract for a network profile that writes HTTP, UDP and FTP endpoints into shared static
 * fields.
 */
package com.evralix.remotecontrol.config;

public interface NetworkConfig {

    void configureAll();

    void configureHttp();

    void configureUdp();

    void configureFtp();
}
