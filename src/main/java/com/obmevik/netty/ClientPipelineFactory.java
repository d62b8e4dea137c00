/*
 * Gives each new channel a pipeline with a single upstream handler. That handler casts every
 * received message to a ChannelBuffer and passes it to the Client. The same Client instance serves
 * every pipeline this factory builds.
 */
package com.obmevik.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * No framing: each buffer read from the socket goes to the client as it arrives.
 */
public class ClientPipelineFactory implements ChannelPipelineFactory {
    private final Client client;

    public ClientPipelineFactory(Client client) {
        this.client = client;
    }

    @Override
    public ChannelPipeline getPipeline() {
        return Channels.pipeline(new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                // The cast holds because no decoder sits before this handler, so the message is
                // the raw buffer the socket produced; a partial or joined packet reaches the
                // client unchanged.
                client.onMessageReceived((ChannelBuffer) e.getMessage());
            }
        });
    }
}
