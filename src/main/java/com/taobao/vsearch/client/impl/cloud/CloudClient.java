/*
 * Wraps one cluster machine as a client that lazily builds and caches the VSearchServer it talks
 * to, over HTTP or Netty depending on a schema prefix in the address. The schema, host, timeout
 * and retry count are set into the server when getServer first creates it, and later setTimeout
 * and setMaxRetrie calls also push the new value into a live server. afterMaybeShutdown drops the
 * cached server so the next getServer call builds a fresh one.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.bulldozer.component.client.Client;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.impl.CommonsHttpVSearchServer;
import com.taobao.vsearch.client.impl.netty.NettyVSearchServer;
import com.taobao.vsearch.netty.NettyVSearchServer2;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudClient extends Client {

    private static final Logger logger = LoggerFactory.getLogger(CloudClient.class);

    protected String urlSchema = "netty";
    protected String myIp;
    protected boolean isHttp = false;
    protected long timeout = 3000;
    protected int maxRetrie;

    protected volatile VSearchServer server;

    public CloudClient(String ip, int port, int nodeId, boolean readable){
        super(ip, port, nodeId, readable);
        // The address may be given as schema|host: for example "http|host" gives urlSchema http,
        // myIp host and isHttp true, while a plain "host" splits into one part and is kept whole
        // with the netty default.
        String url[] = ip.split("\\|");
        if(url == null || url.length != 2){
            myIp = ip;
        }else if(url[0]!=null && !"".equals(url[0].trim())){
            urlSchema = url[0];
            myIp = url[1];
            if("http".equalsIgnoreCase(urlSchema)){
                isHttp = true;
            }
        }
    }

    public VSearchServer getServer() throws IOException {
        // Double-checked locking on the volatile field: the field is read once outside the lock
        // and again under it, so two threads racing here create only one server.
        VSearchServer myServer = server;
        if(myServer == null){
            synchronized(this){
                myServer = server;
                if(myServer == null) {
                    server = myServer = createVSearchServer();
                }
            }
        }
        return myServer;
    }

    protected VSearchServer createVSearchServer() throws IOException {
        VSearchServer myServer = null;
        if(isHttp){
            myServer = new CommonsHttpVSearchServer("http://" + myIp + ":" + port);
        }else{
            myServer = new NettyVSearchServer2(myIp, port);
        }
        myServer.setTimeout(timeout);
        myServer.setMaxRetrie(maxRetrie);
        return myServer;
    }

    @Override
    public String toString() {
        return "CloudClient(" + (server == null ? null : server.getClass().getSimpleName()) + ") [url=" + urlSchema + "://" + myIp + ":" + port + "]";
    }

    /**
     * Reports liveness by pinging the server, creating it first if needed; any exception,
     * including a failure to create it, is logged and yields false.
     */
    public boolean heartbreak() {
        try {
            getServer().ping();
            return true;
        }catch (Exception e){
            logger.warn(this.toString() + " server ping error", e);
            return false;
        }

    }

    public void afterMaybeShutdown(){
        VSearchServer myServer = server;
        // Clearing the field before closing means a concurrent getServer either gets the old
        // server or builds a new one; only the Netty type is closed here.
        server = null;
        if(myServer != null && myServer instanceof NettyVSearchServer){
            ((NettyVSearchServer)myServer).close();
        }
        logger.info("afterMaybeShutdown vsearch client={}", this.getUrl());
    }

    public String getMyIp() {
        return myIp;
    }

    public String getUrlSchema() {
        return urlSchema;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
        VSearchServer myServer = server;
        if(myServer != null){
            myServer.setTimeout(timeout);
        }
    }

    public int getMaxRetrie() {
        return maxRetrie;
    }

    public void setMaxRetrie(int maxRetrie) {
        this.maxRetrie = maxRetrie;
        VSearchServer myServer = server;
        if(myServer != null){
            myServer.setMaxRetrie(maxRetrie);
        }
    }
}
