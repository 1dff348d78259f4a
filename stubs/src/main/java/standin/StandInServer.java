// Stand-in for the real search server (a host program not rebuilt here), for local runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.netty.NettyUtils;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.util.JavaBinCodec;
import com.taobao.vsearch.common.util.NamedList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

/**
 * One StandInIndex served on 127.0.0.1 over the netty protocol (handler = the "qt" param) and
 * over HTTP (handler = the URL path). Port 0 binds an ephemeral port.
 */
public class StandInServer {

    private final StandInIndex index = new StandInIndex();
    private final int nettyPort;
    private final int httpPort;
    private final ChannelGroup channels = new DefaultChannelGroup("standin");
    private ServerBootstrap bootstrap;
    private Channel server;
    private HttpServer http;

    public StandInServer(int nettyPort, int httpPort) {
        this.nettyPort = nettyPort;
        this.httpPort = httpPort;
    }

    public StandInServer start() throws IOException {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new ProtobufVarint32FrameDecoder(),
                        new ProtobufDecoder(VsearchRequest.getDefaultInstance()),
                        new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), new NettyHandler());
            }
        });
        server = bootstrap.bind(new InetSocketAddress("127.0.0.1", nettyPort));
        channels.add(server);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new Http());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public int getNettyPort() {
        return ((InetSocketAddress) server.getLocalAddress()).getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private class NettyHandler extends SimpleChannelUpstreamHandler {
        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            channels.add(e.getChannel());
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            VsearchRequest req = (VsearchRequest) e.getMessage();
            VsearchResponse.Builder rsp = VsearchResponse.newBuilder().setRid(req.getRid());
            try {
                ModifiableVSearchParams params = new ModifiableVSearchParams();
                for (Map.Entry<String, Object> p : NettyUtils.bytesToParams(req.getParams())) {
                    StandInIndex.addParam(params, p.getKey(), p.getValue());
                }
                List<byte[]> streams = new ArrayList<byte[]>();
                for (com.google.protobuf.ByteString bs : req.getStreamsList()) {
                    streams.add(bs.toByteArray());
                }
                NamedList<Object> nl = index.handle(params.get("qt"), params, streams);
                rsp.setResponse(NettyUtils.paramsToBytes(nl, 256));
            } catch (VSearchException ex) {
                rsp.setErrorCode(ex.code()).setErrorStr(ex.getMessage());
            } catch (Exception ex) {
                rsp.setErrorCode(500).setErrorStr(VSearchException.toStr(ex));
            }
            e.getChannel().write(rsp.build());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            e.getChannel().close();
        }
    }

    private class Http implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            int code = 200;
            byte[] out;
            try {
                ModifiableVSearchParams params = new ModifiableVSearchParams();
                parseForm(params, ex.getRequestURI().getRawQuery());
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                List<byte[]> streams = Collections.emptyList();
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(params, new String(body, "UTF-8"));
                } else if (body.length > 0) {
                    streams = Collections.singletonList(body);
                }
                NamedList<Object> nl = index.handle(ex.getRequestURI().getPath(), params, streams);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                new JavaBinCodec().marshal(nl, bos);
                out = bos.toByteArray();
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } catch (Exception e) {
                code = e instanceof VSearchException ? ((VSearchException) e).code() : 500;
                out = (code == 500 ? VSearchException.toStr(e) : String.valueOf(e.getMessage())).getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            }
            ex.sendResponseHeaders(code, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
    }

    private static void parseForm(ModifiableVSearchParams params, String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            params.add(name, URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
