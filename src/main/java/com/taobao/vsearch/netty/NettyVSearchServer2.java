/*
 * Sends search and update requests to one remote server over a shared pool of Netty clients.
 * Parameters and content streams are encoded into a protobuf request, and the protobuf response is
 * decoded back into a NamedList. request merges the caller's parameters with the parser's writer
 * type and version and any invariant parameters, then picks a timeout and builds a request with a
 * process-wide id. It then either sends without waiting or blocks in writeRequest, which retries
 * the whole call up to maxRetrie extra times. A single static client factory, started when the
 * class loads, serves every instance, and close releases only this instance's host and port.
 */
package com.taobao.vsearch.netty;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.google.protobuf.ByteString;
import com.taobao.vsearch.client.Asynable;
import com.taobao.vsearch.client.ResponseParser;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.impl.BinaryRequestWriter;
import com.taobao.vsearch.client.impl.BinaryResponseParser;
import com.taobao.vsearch.client.impl.netty.NettyVSearchServer;
import com.taobao.vsearch.client.request.JavaBinUpdateRequestCodec;
import com.taobao.vsearch.client.request.UpdateRequest;
import com.taobao.vsearch.common.netty.NettyUtils;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;
import com.taobao.vsearch.common.params.DefaultVSearchParams;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.ByteStringContentStream;
import com.taobao.vsearch.common.util.ContentStream;
import com.taobao.vsearch.common.util.FastByteOutputStream;
import com.taobao.vsearch.common.util.NamedList;
import com.taobao.vsearch.future.VsearchCallbackFuture;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NettyVSearchClient
 *
 */
public class NettyVSearchServer2 extends NettyVSearchServer implements Asynable{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NettyVSearchServer2.class);
	
	/**
	 * When non-null, request layers these over each request's own parameters through
	 * DefaultVSearchParams.
	 */
	protected ModifiableVSearchParams _invariantParams;
    protected ResponseParser _parser = new BinaryResponseParser();
    protected NettyBinaryRequestWriter requestWriter = new NettyBinaryRequestWriter();

    
    /**
     * Static and started in the static initializer, so its clients already exist before any
     * constructor runs and are shared by all instances.
     */
    private final static NettyClientFactory clientFactory;
    private SocketInfo serverInfo;
    
    /**
     * One counter for all instances, so each request built in the process gets a distinct id until
     * the int wraps around.
     */
    private static final AtomicInteger rid = new AtomicInteger(0);
    
    static {
    	clientFactory = new NettyClientFactory();
    	clientFactory.start();
    }
    
	/**
	 * Uses a pool size of 1 for the server socket info.
	 */
	public NettyVSearchServer2(String ip, int port){
		this(ip, port, 1);
	}
	
    public NettyVSearchServer2(String ip, int port, int poolSize) {
    	serverInfo = new SocketInfo(ip, port, poolSize);
    }
    
    /**
     * Each attempt obtains a client (itself retried), ties a one-shot callback future to the
     * invocation handle and waits up to timeoutMillis. The worst case is roughly (maxRetrie+1)
     * waits plus client-lookup sleeps; with maxRetrie 2 and a 100ms timeout, three attempts can
     * spend about 300ms waiting.
     */
    private VsearchResponse writeRequest(VsearchRequest vsearchRequest, long timeoutMillis) throws TimeoutException {
    	VsearchResponse result = null;
    	int queryTrySize = 0;
    	long st = System.currentTimeMillis();
    	ConnectException refused = null;
    	do {
			NettyClient client = getNettyClient(maxRetrie, null, serverInfo);
			if (client != null) {
				// Cleared whenever a client is found, so the final cause reflects only the last
				// attempt's outcome.
				refused = null;
				VsearchCallbackFuture cf = new VsearchCallbackFuture(1, timeoutMillis);
				Function<VsearchResponse, Boolean> callback = cf.getCallback();
				Handle handle = client.invoke(vsearchRequest, callback);
				cf.addHandle(handle);
				Future<VsearchResponse> future = cf.getFuture();
				try {
					// Any failure, including a timeout or an interrupt, leaves result null, so the
					// outer loop retries on a new future. An interrupt stays set, so those retries
					// end at once.
					result = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					logger.error("[{}] request error.Try times:{}", new Object[]{client.getRemoteHostName(), (queryTrySize+1)}, e);
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
				}
			} else {
				refused = new ConnectException("Connect to " + serverInfo + " error");
				logger.error("NettyClient == null. Try times:{}", new Object[]{(queryTrySize+1)});
			}
		} while (result == null && queryTrySize++ < maxRetrie);
    	// This throws TimeoutException for every kind of failure; when no client was obtained its
    	// cause is a ConnectException, so callers see a socket failure. The message includes the
    	// real elapsed time.
    	if (result == null) {
    		long ut = System.currentTimeMillis() - st;
    		TimeoutException te = new TimeoutException("Time out="+timeoutMillis+"ms, real use time="+ut+"ms");
    		te.initCause(refused);
    		throw te;
    	}
		return result;
	}
    
    /**
     * Only the client lookup is retried here; the request is sent once, no response is awaited,
     * and a missing client surfaces as an IOException rather than a timeout.
     */
    private void writeRequestAsyn(VsearchRequest vsearchRequest) throws IOException {
    	NettyClient client = getNettyClient(maxRetrie, null, serverInfo);
		if (client == null) {
			throw new IOException(String.format("Connect to %s:%s error", serverInfo.getHost(), serverInfo.getPort()));
		}
    	client.aysnInvoke(vsearchRequest);
    }
    
	/**
	 * Makes up to tryNum+1 lookups and sleeps 500ms after each null result; with tryNum 2 that is
	 * three lookups and about 1.5s of sleeping. The client argument only serves as the loop
	 * variable. A restored interrupt flag makes later sleeps throw at once, so the remaining
	 * attempts pass quickly.
	 */
	private NettyClient getNettyClient(int tryNum, NettyClient client, SocketInfo info) {
		int getClientTrySize = 0;
		do {
			try {
				client = clientFactory.getClient(info);
			} catch (InterruptedException e) {
				logger.error("Get netty client error,Try times:"+(getClientTrySize+1), e);
				Thread.currentThread().interrupt();
			}
			if (client == null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					logger.error("thread interrupted ", e);
					Thread.currentThread().interrupt();
				}
			}
		} while (client == null && getClientTrySize++ < tryNum);
		return client;
	}

    @Override
	public NamedList<Object> request(VSearchRequest request) throws VSearchServerException, IOException {
        return request(request, _parser);
    }

    public NamedList<Object> request(VSearchRequest request, ResponseParser responseParser)
        throws VSearchServerException, IOException {
        VSearchParams params = request.getParams();
        String path = requestWriter.getPath(request);
        // The "/select" path is sent without a qt parameter; any other path is passed to the
        // server as qt.
        if (path.equals("/select")) {
            path = null;
        }
        
        ModifiableVSearchParams wparams = null;
        if (params != null) {
        	wparams = new ModifiableVSearchParams(params);
        } else {
        	wparams = new ModifiableVSearchParams();
        }
        
        if (path != null) {
        	wparams.set("qt", path);
        }
        // These overwrite any caller-supplied wt and version, so the server answers in the format
        // the chosen parser reads.
        wparams.set("wt", responseParser.getWriterType());
        wparams.set("version", responseParser.getVersion());

        params = wparams;
        if (_invariantParams != null) {
            params = new DefaultVSearchParams(_invariantParams, params);
        }
        
        // With asyn true the request is sent without waiting and an empty NamedList is returned,
        // so server errors and results never reach the caller.
        boolean asyn = params.getBool("asyn", false);
        
        
        Collection<ContentStream> streams = requestWriter.getContentStreams(request);
        
        // -1 : use the client's timeout
        long myTimeout = params.getInt("timeout", -1);
	    // Any value below 1, including an explicit 0, falls back to this.timeout.
	    if (myTimeout < 1) {
	       	 myTimeout = this.timeout;
	    }
	    
	    
	    long startTime = System.currentTimeMillis();
	    
	    // The id is taken before the async branch, so fire-and-forget requests also consume ids.
	    int _rid = rid.incrementAndGet();
        VsearchResponse result = null;
        
        VsearchRequest buildRequest = buildRequest(_rid, params, streams);
        
        if (asyn) {
        	writeRequestAsyn(buildRequest);
        	return new NamedList<Object>();
        }
        
		try {
			Profiler.enter("ready write request["+_rid+"]");
		    result = writeRequest(buildRequest, myTimeout);
		} catch (TimeoutException e) {
			long useTime = System.currentTimeMillis() - startTime;
            String timeoutStr = "timeout="+myTimeout + " ["+useTime+"]";
			// The message carries both the configured timeout and the real elapsed time, for
			// example "timeout=100 [312]".
			throw new VSearchServerException("server["+this.getServerUrl()+"] respone is "+timeoutStr, e);
		} finally {
            Profiler.release();
        }
		
        //must be not null
        if (result == null) {
        	long useTime = System.currentTimeMillis() - startTime;
        	if(useTime >= myTimeout){
        		logger.warn("timeout\n{}", Profiler.dump());
        	}
            String timeoutStr = "timeout="+myTimeout + " ["+useTime+"]";
            throw new VSearchServerException("server["+this.getServerUrl()+"] respone is null, maybe " + timeoutStr, 
                    new TimeoutException(timeoutStr));
        }
        
        // A server-side error code is reported with its text, and the payload is not parsed.
        if (result.hasErrorCode()) {
            throw new VSearchServerException("server["+this.getServerUrl()+"] has error["+result.getErrorCode()+"] => "+result.getErrorStr());
        }

        return parseResponse(result);
    }
    
    /**
     * Parameters are flattened to a NamedList and encoded with an argument that scales with the
     * entry count; 5 entries pass 200. ByteStringContentStream bytes are added directly, while
     * other streams go through contentStreamToBytes. A null or empty collection adds no streams.
     */
    public VsearchRequest buildRequest(int rid, VSearchParams params, Collection<ContentStream> streams) throws IOException{
    	NamedList<Object> nl = params.toNamedList();
    	VsearchRequest.Builder builder = VsearchRequest.newBuilder();
    	builder.setRid(rid);
    	builder.setParams(NettyUtils.paramsToBytes(nl, 40 * nl.size()));
    	if(streams != null && streams.size() > 0){
    		for (ContentStream cs : streams) {
        		if (cs instanceof ByteStringContentStream) {
        			builder.addStreams(((ByteStringContentStream) cs).getByteBuf());
        		} else {
        			builder.addStreams(NettyUtils.contentStreamToBytes(cs, 256));
        		}
    		}
    	}
    	return builder.build();
    }
    
    /**
     * Static so it needs no server instance. A missing ByteString, a decode IOException and a null
     * decoded list each throw VSearchServerException tagged with the response's rid.
     */
    public static NamedList<Object> parseResponse(VsearchResponse vsearchResponse) throws VSearchServerException {
    	ByteString bs = vsearchResponse.getResponse();
    	if (bs == null) {
    		throw new VSearchServerException("rid="+vsearchResponse.getRid()+", netty response proto ByteString is null");
    	}
    	
    	NamedList<Object> response = null;
    	try {
			response = NettyUtils.bytesToParams(bs);
		} catch (IOException e) {
			throw new VSearchServerException("rid="+vsearchResponse.getRid()+", parse proto ByteString to NamedList error", e);
		}
    	
    	if(response == null){
    		throw new VSearchServerException("rid="+vsearchResponse.getRid()+", response NamedList is null");
    	}
    	return response;
    }
    
    /**
     * Update requests are marshalled with the javabin update codec into a single ByteString-backed
     * stream, which lets buildRequest take the bytes directly. Every other request type falls
     * through to the parent writer.
     */
    private static class NettyBinaryRequestWriter extends BinaryRequestWriter {
    	public Collection<ContentStream> getContentStreams( VSearchRequest req ) throws IOException {
    		if(req instanceof UpdateRequest) {
    			UpdateRequest updateRequest = (UpdateRequest) req;
    			// An update with no documents, no deletes by id or query and no document iterator
    			// yields null, so the built request carries no streams.
    			if (isNull(updateRequest.getDocuments()) && isNull(updateRequest.getDeleteById()) &&
    					isNull(updateRequest.getDeleteQuery()) && updateRequest.getDocIterator() == null){
    				return null;
    			}
    			List<ContentStream> l = new ArrayList<ContentStream>();
    			l.add(getContentStream(updateRequest));
    			return l;
    		}
    		return super.getContentStreams(req);
    	}
    	
    	public ByteStringContentStream getContentStream(UpdateRequest request) throws IOException {
    		FastByteOutputStream fbos = new FastByteOutputStream(256);
    		new JavaBinUpdateRequestCodec().marshal(request, fbos);
    		return new ByteStringContentStream(NettyUtils.byteArrayToBytes(fbos));
    	}
    }

	public ModifiableVSearchParams getInvariantParams() {
		return _invariantParams;
	}

	@Override
	public String getServerUrl() {
		// The netty2 scheme with host and port identifies this server in every exception message
		// from request.
		return "netty2://"+serverInfo.getHost()+":"+serverInfo.getPort();
	}
	
	public String toString(){
		return "NettyVSearchServer2 ["+getServerUrl()+"]";
	}

	@Override
	public void close() {
		// Releases only the clients for this host and port; the static factory keeps running for
		// the other instances.
		clientFactory.closeClients(serverInfo);
	}
	
}
