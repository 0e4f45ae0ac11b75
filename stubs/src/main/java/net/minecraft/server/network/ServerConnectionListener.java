// Stand-in for the game server's network listener (Minecraft's own code is not served here): the game port.
package net.minecraft.server.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

/** Stand-in for the game's listener: a Netty server on loopback, whose connections stand in for game clients. */
public final class ServerConnectionListener {
    /** The listening channels, guarded by the list's own monitor as on the server. */
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    /** Daemon threads, so a server nobody stopped keeps no JVM alive. */
    private final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("standin-game-port", true));
    private final int port;

    /** Binds the game port on loopback; 0 takes a free one. */
    public ServerConnectionListener(int port) {
        ChannelFuture bound = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new Echo())
            .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).syncUninterruptibly();
        channels.add(bound);
        this.port = ((InetSocketAddress) bound.channel().localAddress()).getPort();
    }

    /** The port bound. */
    public int port() { return port; }

    /** Closes the port and every connection to it. */
    public void stop() {
        channels.get(0).channel().close().syncUninterruptibly();
        group.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).syncUninterruptibly();
    }

    /** Stands in for the game's protocol: sends back what a connection sends, so one that reached it shows. */
    @ChannelHandler.Sharable
    private static final class Echo extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) { ctx.writeAndFlush(msg); }
    }
}
