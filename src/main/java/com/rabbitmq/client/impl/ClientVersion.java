package com.rabbitmq.client.impl;

/**
 * A wrapper for the client version.
 */
public class ClientVersion {

    /**
     * Client version.
     */
    public static final String VERSION = "3.6.2";
}
