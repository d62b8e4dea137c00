package com.obmevik.netty;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;

public class Client {
    private String host;
    private int port;
    private long connectTimeoutMillis = 10000L;
    private Channel channel;
    private ClientBootstrap bootstrap;
    private ClientEventListener clientEventListener;

    /**
     * Sets the listener that receives the client's events.
     *
     * @param clientEventListener
     */
    public void setClientEventCallback(ClientEventListener clientEventListener) {
        this.clientEventListener = clientEventListener;
    }

    private Client() {}

    /**
     * Holder idiom: the instance is built when Singleton is first loaded, and the JVM runs that
     * initialization once, even under concurrent first calls.
     */
    public static Client getInstance() {
        return Singleton.instance;
    }

    /**
     * Replaces any listener set earlier through setClientEventCallback.
     */
    public void initialize(String host, int port, long connectTimeoutMillis, ClientEventListener clientEventListener) {
        this.host = host;
        this.port = port;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.clientEventListener = clientEventListener;
    }

    /**
     * Takes effect on the next connect only. A channel that is already connected stays on the old
     * address.
     */
    public void changeHost(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * set netty bootstrap configuration
     */
    private void createBootstrap() {
        // clean up if previous exist
        releaseBootstrap();

        // Every attempt, including each retry, gets a fresh bootstrap and cached thread pool. The
        // blocking OIO factory uses one thread per channel.
        bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ClientPipelineFactory(this));
        bootstrap.setOption("connectTimeoutMillis", connectTimeoutMillis);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("reuseAddress", true);
    }

    /**
     * release if any resources held
     */
    private void releaseBootstrap() {
        if (bootstrap != null) {
            // Netty shuts down the factory's executor here, and the bootstrap is not reused
            // afterwards.
            bootstrap.releaseExternalResources();
            bootstrap = null;
        }
    }

    /**
     * Connects once, without any retry.
     */
    public boolean connect() throws Exception {
        return connect(0, 0);
    }

    /**
     * Connects, retrying up to the given number of times and notifying the
     * listener of a retry up to the given number of times.
     *
     * @param retryConnectionCount
     * @param retryConnectionCallbackCount
     */
    public boolean connect(int retryConnectionCount, int retryConnectionCallbackCount) throws Exception {

        // An already connected channel returns true at once. For example, connect(3, 1) makes up
        // to four attempts and calls onRetryConnection only before the first retry.
        if (channel == null || !channel.isConnected()) {

            // if no host found, mean that no point to retry
            if (host == null || host.length() == 0) {
                // An empty host returns false without notifying the listener or spending retries.
                return false;
            }

            // create bootstrap
            createBootstrap();

            ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
            // The channel is stored even when the attempt failed, so isChannelConnected then
            // reports false.
            channel = future.awaitUninterruptibly().getChannel();

            //if connection turns out failure, check the number of retry. If got retry. do retry connection
            if (!future.isSuccess()) {

                //check if it is possible to do retry
                if (retryConnectionCount > 0) {

                    //decrease the remaining retries
                    retryConnectionCount--;

                    //will execute if callback cycle still appear
                    if (retryConnectionCallbackCount > 0) {
                        retryConnectionCallbackCount--;

                        //event handler is required
                        if (clientEventListener != null) {
                            clientEventListener.onRetryConnection();
                        } else {
                            throw new NullPointerException("You must add an event handler. Please use the setClientEventCallback function.");
                        }
                    }

                    //retry recursively
                    return connect(retryConnectionCount, retryConnectionCallbackCount);
                }

                //event handler is required
                if (clientEventListener != null) {
                    clientEventListener.onConnectionFailure();
                } else {
                    // With no listener, a final failure surfaces as NullPointerException instead
                    // of false.
                    throw new NullPointerException("You must add an event handler. Please use the setClientEventCallback function.");
                }

                return false;
            }
        }
        return true;
    }


    /**
     * release resources
     */
    public void disconnect() {
        // clean up if channel still open
        if (channel != null && channel.isConnected())
            channel.close().awaitUninterruptibly();

        // release bootstrap
        releaseBootstrap();
    }

    /**
     * Writes the buffer and waits for the write to complete; synchronized so
     * that concurrent sends do not interleave.
     *
     * @param channelBuffer
     */
    public synchronized void send(ChannelBuffer channelBuffer) throws Exception {
        // Requires a prior connect, because channel is null until then.
        ChannelFuture future = channel.write(channelBuffer);
        if (future != null) {
            future.awaitUninterruptibly();
        }
    }

    /**
     * event handler is required
     *
     * @param channelBuffer
     */
    public void onMessageReceived(ChannelBuffer channelBuffer) {
        // With no listener, every incoming message throws NullPointerException.
        if (clientEventListener != null) {
            clientEventListener.onMessageReceived(channelBuffer);
        } else {
            throw new NullPointerException("You must add an event handler. Please use the setClientEventCallback function.");
        }
    }

    public boolean isChannelConnected() {
        return (channel != null && channel.isConnected()) ? true : false;
    }

    /**
     * private static inner class for singleton pattern
     */
    private static class Singleton {
        private static final Client instance = new Client();
    }
}
