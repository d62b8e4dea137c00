/*
 * Receives incoming data, retry notices and final connection-failure notices from the client.
 */
package com.obmevik.netty;

import org.jboss.netty.buffer.ChannelBuffer;

public interface ClientEventListener {

    void onMessageReceived(ChannelBuffer buffer);

    void onRetryConnection();

    void onConnectionFailure();
}
