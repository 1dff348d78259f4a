/*
 * Routes search reads and index writes from a client to a sharded, replicated cluster of search
 * servers, choosing nodes through a lazily built CloudClientEngine. Reads hash a request parameter
 * to one node and a second key to one replica of it. Writes hash a document field to a node and go
 * to one or more of its writers. Multi-server writes run either one after another on the calling
 * thread or in parallel through a shared thread pool. Delete, commit, optimize and rollback go to
 * every writer, or to every writer of one route value's group, through batchRequest.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.failure.BlackList;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.algorithm.HashAlgorithms;
import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.loadavg.ConsistentHashPartitionedLoadBalancerFactory;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.bulldozer.route.BitAndSecondaryRoute;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.request.UpdateRequest;
import com.taobao.vsearch.client.response.CloudUpdateResponse;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.DOMUtil;
import com.taobao.vsearch.common.util.NamedList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudVSearchServer extends VSearchServer {
	private static final Logger logger = LoggerFactory
			.getLogger(CloudVSearchServer.class);

	private static final long serialVersionUID = -7521344792490357678L;
	private static final XPathFactory xpathFactory = XPathFactory.newInstance();

	/**
	 * Volatile so that the double-checked locking in getCloudClientEngineNotNull publishes a fully
	 * built engine to other threads.
	 */
	private volatile CloudClientEngine cloudClientEngine;
	private LoadBalancerFactory<CloudClient> loadBalancerFactory;
	private CloudClientFactory cloudClientFactory;
	private NetworkClientConfig networkClientConfig;
	/**
	 * Parameter name whose value picks the shard for reads, and document field name whose value
	 * picks it for writes.
	 */
	private String hashParam;
	
	/**
	 * Fallback hash value used when the hash parameter or field is absent; with it null, a missing
	 * value is an error on reads and required writes.
	 */
	private String valueForHash;
	/**
	 * Name of the parameter or document field that picks the replica within a shard.
	 */
	private String secondHashParams;
	
	/**
	 * When true, the read path builds the second key from HashUseURLParams and ignores any value
	 * taken from secondHashParams.
	 */
	protected volatile boolean  secondHashUseURL = true;
	/**
	 * Parameters concatenated, in this order, into the read path's second hash key.
	 */
	protected static final String[] HashUseURLParams = new String[]{"q", "cf.in", "cf.range", "cf.bit", "cf.not.bit", "cf.not.in", "cf.not.range"};
	/**
	 * When true, single and batch adds go to all of the shard group's writers even when a second
	 * hash value is present.
	 */
	protected volatile boolean  alwaysAddToGroupAllServer = false;
	/**
	 * Passed to every CloudUpdateDispatcher and to BatchUtils.batchUpdate as their wait limit.
	 */
	protected int dispatcherTimeout = 1000;
	

	public CloudVSearchServer(NetworkClientConfig zkConfig) {
		this(zkConfig, null);
		// Runs after the delegated constructor, so reads and writes with no hash value fall back
		// to this fixed string instead of failing.
		this.valueForHash = "null";
	}

	public CloudVSearchServer(NetworkClientConfig zkConfig, String hashParam) {
		this.networkClientConfig = zkConfig;
		this.hashParam = hashParam;
	}
	
	public CloudVSearchServer(NetworkClientConfig zkConfig, String hashParam, CloudClientFactory cloudClientFactory
			, boolean allowFieldsFromZookeeper) {
		// The factory must be assigned before initAllowFields, because that call builds the engine
		// and the engine takes the factory at construction.
		this(zkConfig, hashParam);
		this.cloudClientFactory = cloudClientFactory;
		if(allowFieldsFromZookeeper) {
			initAllowFields();
		}
	}
	
	/**
	 * Loads the schema through the engine and fills the inherited allowFields map with each field
	 * name mapped to itself. Calling it builds the engine at once, so setters for the load
	 * balancer factory have no effect afterwards.
	 */
	private void initAllowFields() {
		ByteArrayInputStream bis = new ByteArrayInputStream(getCloudClientEngineNotNull().loadSchemaDefination(-1L));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities and external DTDs are turned off so parsing the schema bytes reads
			// nothing beyond them.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document document = dbf.newDocumentBuilder().parse(bis);

			XPath xpath = xpathFactory.newXPath();
			String expression = "/schema/fields/field";
			NodeList nodes = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
			
			// With no field nodes the map is left as it was, not replaced by an empty one.
			if(nodes.getLength() > 0) {
				allowFields = new HashMap<String, String>();
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				NamedNodeMap attrs = node.getAttributes();
				String name = DOMUtil.getAttr(attrs, "name", "field definition");
				
				allowFields.put(name, name);
			}
			if(logger.isInfoEnabled()){
				logger.info("zookeeper allowFields={}", allowFields);
			}
			
		} catch (Exception e) {
			logger.warn("CloudClientEngine XML parser doesn't support XInclude option", e);
			// Any parse or lookup failure clears allowFields entirely.
			allowFields = null;
		}
	}
	
	/**
	 * Forces the engine to be built now rather than on the first read or write.
	 */
	public void init() {
		getCloudClientEngineNotNull();
	}

	@Override
	public NamedList<Object> request(VSearchRequest request)
			throws VSearchServerException, IOException {
		// Picks one replica from the hash parameter and second key; throws VSearchServerException
		// if none is found.
		CloudClient cc = positionServerRead(request.getParams());
		VSearchServer vsearchServer = null;
		NamedList<Object> result = null;
		try {
			vsearchServer = cc.getServer();
			if(logger.isDebugEnabled()){
				logger.debug("position server url={}, params={}",
						vsearchServer.getServerUrl(), request.getParams());
			}
			result = vsearchServer.request(request);
		} catch (IOException e) {
			// Only socket-level failures ask the client to maybe shut down; the IOException is
			// rethrown either way.
			if (Utils.hasSocketException(e)) {
				cc.maybeShutdown();
			}
			throw e;
		}
		// Records which replica answered, so callers can see where the read went.
		result.add("serverUrl", vsearchServer.getServerUrl());
		return result;
	}

	/**
	 * Derives the two routing keys from the request parameters. For example, with q=abc and
	 * cf.in=x and secondHashUseURL true, the second key is "abcx"; with none of those parameters
	 * present it is the empty string.
	 */
	public CloudClient positionServerRead(VSearchParams params)
			throws VSearchServerException {
		
		String hashValue = params.get(hashParam);
		if (hashValue == null) {
			hashValue = valueForHash;
		}
		// Reached only when both the parameter and valueForHash are null.
		if (hashValue == null) {
			throw new VSearchServerException("hashValue can't null, hashParam="
					+ hashParam);
		}
		String secondHashValue = null;
		if (this.secondHashParams != null) {
			secondHashValue = params.get(this.secondHashParams);
		}
		
		if(this.secondHashUseURL) {
			secondHashValue = "";
			for (String param : HashUseURLParams) {
				String value = params.get(param);
				if(value != null) {
					secondHashValue += params.get(param);
				}
			}
		}

		return positionServerRead(hashValue, secondHashValue);
	}

	/**
	 * Wraps both a NoMachineException and a null result from the engine as VSearchServerException,
	 * naming the hash parameter and value.
	 */
	private CloudClient positionServerRead(String hashValue,
			String secondHashValue) throws VSearchServerException {
		CloudClient server = null;
		try {
			server = getCloudClientEngineNotNull().positionServerRead(hashValue,
					secondHashValue);
		} catch (NetworkingException.NoMachineException e) {
			throw new VSearchServerException("not find " + hashParam + "="
					+ hashValue + " cloudClient", e);
		}

		if (server == null) {
			throw new VSearchServerException("not find " + hashParam + "="
					+ hashValue + " cloudClient");
		}
		return server;
	}

	/**
	 * Sends one document to one server and stamps the response with the elapsed milliseconds and
	 * the server URL; socket failures are handled as in request.
	 */
	private UpdateResponse addDoc(CloudClient cc, VSearchInputDocument doc,
			ModifiableVSearchParams params) throws VSearchServerException, IOException {
		try {
			VSearchServer vsearchServer = cc.getServer();
			
			long st = now();
			UpdateResponse ur = vsearchServer.add(doc, params);
			ur.setElapsedTime(now() - st);
			ur.setRequestUrl(vsearchServer.getServerUrl());
			return ur;
		} catch (IOException e) {
			if (Utils.hasSocketException(e)) {
				cc.maybeShutdown();
			}
			throw e;
		}
	}
	
	/**
	 * Routes a single document by its hash field. No writer found is an error, one writer is
	 * called directly, and two or more are written either one after another or in parallel, by the
	 * "asyn" parameter.
	 */
	@Override
	public UpdateResponse add(VSearchInputDocument doc, ModifiableVSearchParams params)
			throws VSearchServerException, IOException {
		String key = fieldHashValue(doc, hashParam, true);
		List<CloudClient> servers = null;
		try {
			// The second value is optional; when the field is missing it becomes valueForHash, so
			// a null here means both were null.
			String secondFieldHashValue = fieldHashValue(doc, secondHashParams, false);
			if(secondFieldHashValue == null || alwaysAddToGroupAllServer) {
				servers = getCloudClientEngineNotNull().positionGroupAllServerWrite(key);
			} else {
				servers = getCloudClientEngineNotNull().positionServerWrite(key, secondFieldHashValue);
			}
		} catch (NetworkingException.NoMachineException e) {
		}
		
		if(servers == null || servers.size() < 1) {
			throw new VSearchServerException("not find server by key=" + key);
		} else if(servers.size() < 2) {
			CloudClient cc = servers.get(0);
			return addDoc(cc, doc, params);
		} else {
			CloudUpdateResponse cur = new CloudUpdateResponse();
			boolean asyn = params == null ? false : params.getBool("asyn", false);
			// Sequential path: each server is called in turn on this thread; failures are only
			// logged, so the combined response holds just the successes.
			if(asyn){
				long st = now();
				for (CloudClient cc : servers) {
					try {
						UpdateResponse ur = addDoc(cc, doc, params);
						cur.addUpdateResponse(ur);
					} catch (Exception e) {
						logger.warn("asyn add doc="+doc+" to["+cc.getUrl()+"] error", e);
					}
				}
				cur.setElapsedTime(now() - st);
			} else {
				// Parallel path: every writer gets an AddCallable on the shared pool and
				// takeCompleted gathers the results into cur; elapsed time runs from the
				// dispatcher's start.
				CloudUpdateDispatcher<UpdateResponse> cloudDispatcher = new CloudUpdateDispatcher<UpdateResponse>(
						getDispatcherExecutorNotNull(), dispatcherTimeout);
				for (CloudClient cc : servers) {
					cloudDispatcher.submit(new AddCallable(cc, doc, params));
				}
				cloudDispatcher.takeCompleted(cur);
				cur.setElapsedTime(now() - cloudDispatcher.getStartTime());
			}
			return cur;
		}
	}
	
	/**
	 * Returns the field's toString value. When the field is missing, a required lookup returns
	 * valueForHash or throws if that is null, while an optional lookup returns valueForHash, which
	 * may be null.
	 */
	private String fieldHashValue(VSearchInputDocument doc, String hashParam, boolean required) throws VSearchServerException {
		Object hashField = doc.getFieldValue(hashParam);
		if (hashField == null) {
			if(required){
				if(valueForHash != null) {
					return valueForHash;
				}
				throw new VSearchServerException("doc=" + doc
					+ ", hash field=" + hashParam + " not founded!");
			} else {
				return valueForHash;
			}
		}
		return hashField.toString();
	}


	/**
	 * Pool settings are read only when the executor is first built, so changing them later has no
	 * effect.
	 */
	private int dispatcherCoreThread = 5;
	private int dispatcherMaxThread = 40;
	private int dispatcherThreadIdleMin = 5;
	private int dispatcherQueueSize = 100;
	private Executor dispatcherExecutor = null;

	
	/**
	 * Builds the shared pool on first use. Extra threads beyond the core count start only once the
	 * queue of 100 is full, idle extra threads end after the idle minutes, and when all 40 threads
	 * are busy and the queue is full the submitting thread runs the task itself.
	 */
	public synchronized Executor getDispatcherExecutorNotNull(){
		if(dispatcherExecutor == null){
			dispatcherExecutor =  new ThreadPoolExecutor(dispatcherCoreThread, 
					dispatcherMaxThread, dispatcherThreadIdleMin, TimeUnit.MINUTES,
					new ArrayBlockingQueue<Runnable>(dispatcherQueueSize), 
					new ThreadFactory() {
						
						@Override
						public Thread newThread(Runnable r) {
							return new Thread(r, "cloud-vsearch-batch");
						}
					}, 
					new ThreadPoolExecutor.CallerRunsPolicy());
		}
		return dispatcherExecutor;
	}
	
	public static long now(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Parallel task that adds one document to the server of the client passed to the superclass.
	 */
	private static class AddCallable extends RequestTask {
		
		private final VSearchInputDocument doc;
		private final ModifiableVSearchParams params;

		public AddCallable(CloudClient cc, VSearchInputDocument doc, ModifiableVSearchParams params){
			super(cc);
			this.doc = doc;
			this.params = params;
		}
		
		@Override
		protected UpdateResponse request() throws Exception {
			VSearchServer vsearchServer = cloudClient.getServer();
			if(logger.isDebugEnabled()){
				logger.debug("add to server={}, doc={}", vsearchServer.getServerUrl(), doc);
			}
			return vsearchServer.add(doc, params);
		}
	}
	
	/**
	 * Task that sends one shard's documents in a single add and tags the response header with how
	 * many documents were sent.
	 */
	private static class BatchAddTask extends RequestTask {

		final ModifiableVSearchParams params;
		final List<VSearchInputDocument> sdocs;
		
		public BatchAddTask(CloudClient cc, ModifiableVSearchParams params, List<VSearchInputDocument> sdocs){
			super(cc);
			this.params = params;
			this.sdocs = sdocs;
		}
		
		@Override
		protected UpdateResponse request() throws Exception {
			VSearchServer vsearchServer = cloudClient.getServer();
			if(logger.isDebugEnabled()){
				logger.debug("add doc[size={}] to {}", sdocs.size(), vsearchServer.getServerUrl());
			}
			UpdateResponse resp = vsearchServer.add(sdocs, params);
			// The header is tagged only when the server returned a response with a header.
			if(null != resp && null != resp.getResponseHeader()){
				resp.getResponseHeader().add("docSize", sdocs.size());
			}
			return resp;
		}
	}

	/**
	 * Groups documents by the node their hash field maps to, then writes each group to that node's
	 * writers. For example, five documents hashing to nodes 1, 2, 1, 3, 1 form three groups of 3,
	 * 1 and 1 documents, each sent as one request per writer.
	 */
	@Override
	public UpdateResponse add(Collection<VSearchInputDocument> docs,
			ModifiableVSearchParams params) throws VSearchServerException, IOException {
		Map<Integer, List<VSearchInputDocument>> groups = new HashMap<Integer, List<VSearchInputDocument>>();
		
		for (VSearchInputDocument doc : docs) {
			// A document with no hash field and no valueForHash throws here, before any request is
			// sent.
			int nodeId = getCloudClientEngineNotNull().getNodeId(fieldHashValue(doc, hashParam, true));
			List<VSearchInputDocument> shardDocs = groups.get(nodeId);
			if (shardDocs == null) {
				shardDocs = new LinkedList<VSearchInputDocument>();
				groups.put(nodeId, shardDocs);
			}

			shardDocs.add(doc);
		}
		
		CloudUpdateResponse cur = null;
		CloudUpdateDispatcher<UpdateResponse> cloudDispatcher = null;
		// With "asyn" set results are gathered directly into cur; otherwise a dispatcher is
		// created and cur stays null until the end.
		boolean asyn = params == null ? false : params.getBool("asyn", false);
		if(asyn) {
			cur = new CloudUpdateResponse();
		} else {
			cloudDispatcher = new CloudUpdateDispatcher<UpdateResponse>(
					getDispatcherExecutorNotNull(), dispatcherTimeout);
		}
		
		for (Map.Entry<Integer, List<VSearchInputDocument>> group : groups
				.entrySet()) {

			List<VSearchInputDocument> sdocs = group.getValue();
			// Groups are created only when a document is added, so this skip never triggers for
			// groups built above.
			if (sdocs.size() < 1) {
				continue;
			}

			// The second key is taken from the first document only and applies to the whole group.
			String secondHashV = fieldHashValue(sdocs.get(0), secondHashParams, false);

			List<CloudClient> servers = null;
			try {
				if(secondHashV == null || alwaysAddToGroupAllServer) {
					servers = getCloudClientEngineNotNull().positionGroupAllServerWrite(group.getKey());
				} else {
					servers = getCloudClientEngineNotNull().positionServerWrite(group.getKey(), secondHashV);
				}
				
				if(cloudDispatcher != null){
					//非异步方式 并发发起请求
					for(CloudClient cc : servers){
						cloudDispatcher.submit(new BatchAddTask(cc, params, sdocs));
					}
				} else {
					//异步
					long st = now();
					for(CloudClient cc : servers){
						try{
							// Calling the task directly runs it on this thread; a failing server
							// is logged and left out of the combined response.
							UpdateResponse ur = new BatchAddTask(cc, params, sdocs).call();
							cur.addUpdateResponse(ur);
						} catch (Exception e){
							logger.warn("asyn batch add doc s="+sdocs.size()+" to["+cc.getUrl()+"] error", e);
						}
					}
					cur.setElapsedTime(now() - st);
				}
			} catch (NetworkingException.NoMachineException e) {
				// A node with no machine is logged and skipped, so the remaining groups are still
				// written.
				logger.error("node id=" + group.getKey() + " not found vsearch server", e);
			}
		}
		
		// Every group's writes are taken together, once all groups are submitted.
		if(cloudDispatcher != null) {
			// Waiting only here lets every group's requests run on the pool at once instead of
			// group by group.
			cur = cloudDispatcher.takeResponse();
		}
		// Covers a parallel run with no result and an empty document collection.
		if(cur == null) {
			cur = new CloudUpdateResponse();
		}
		return cur;
	}

	/**
	 * Bean conversion is not offered on this client; callers must pass input documents.
	 */
	@Override
	public UpdateResponse addBeans(Collection<?> beans,
			ModifiableVSearchParams params) throws VSearchServerException, IOException {
		throw new UnsupportedOperationException(
				"use add(Collection<VSearchInputDocument> docs, ModifiableVSearchParams params)");
	}

	@Override
	public UpdateResponse addBean(Object beans, ModifiableVSearchParams params)
			throws VSearchServerException, IOException {
		throw new UnsupportedOperationException(
				"use add(VSearchInputDocument docs, ModifiableVSearchParams params)");
	}


	
	/**
	 * Runs one request process against each given client through BatchUtils, on the shared pool
	 * with the dispatcher timeout.
	 */
	public UpdateResponse batchRequest(List<CloudClient> cloudClients, RequestProcess requestProcess) throws IOException{
		if(logger.isDebugEnabled()) {
			logger.debug("batch update[size={}] to {}", cloudClients.size(), cloudClients);
		}
		return BatchUtils.batchUpdate(cloudClients, requestProcess, getDispatcherExecutorNotNull(), dispatcherTimeout);
	}
	
	/**
	 * Applies an arbitrary update request to every writer in the cluster.
	 */
	public UpdateResponse batchRequest(final UpdateRequest request) throws VSearchServerException, IOException{
		return batchRequest(allWriter(),
				new RequestProcess() {
					@Override
					public UpdateResponse requestProcess(
							VSearchServer vsearchServer) throws Exception {
						return request.process(vsearchServer);
					}
				});
	}
	
	/**
	 * Each of the following request processes holds the arguments of one update kind and replays
	 * it on whatever server BatchUtils hands it.
	 */
	private static class DeleteId implements RequestProcess {
		private final String id;
		
		public DeleteId(String id){
			this.id = id;
		}
		

		@Override
		public UpdateResponse requestProcess(VSearchServer vsearchServer)
				throws Exception {
			if(logger.isDebugEnabled()){
				logger.debug("deleteId={} to {}", id, vsearchServer.getServerUrl());
			}
			return vsearchServer.deleteById(id);
		}
		
	}
	
	private static class DeleteIds implements RequestProcess {
		private final List<String> ids;
		
		public DeleteIds(List<String> ids){
			this.ids = ids;
		}

		@Override
		public UpdateResponse requestProcess(VSearchServer vsearchServer)
				throws Exception {
			return vsearchServer.deleteById(ids);
		}
		
	}
	
	private static class DeleteQuery implements RequestProcess {
		private final String query;
		
		public DeleteQuery(String query){
			this.query = query;
		}

		@Override
		public UpdateResponse requestProcess(VSearchServer vsearchServer)
				throws Exception {
			if(logger.isDebugEnabled()){
				logger.debug("deleteQuery={} to {}", query, vsearchServer.getServerUrl());
			}
			return vsearchServer.deleteByQuery(query);
		}
		
	}
	
	private static class Commit implements RequestProcess {
		
		private final boolean waitSearcher;
		private final boolean waitFlush;
		
		/**
		 * The constructor takes waitSearcher first, while the server's commit call below takes
		 * waitFlush first.
		 */
		public Commit(boolean waitSearcher, boolean waitFlush){
			this.waitSearcher = waitSearcher;
			this.waitFlush = waitFlush;
		}

		@Override
		public UpdateResponse requestProcess(VSearchServer vsearchServer)
				throws Exception {
			if(logger.isDebugEnabled()){
				logger.debug("commit[waitSearcher={}, waitFlush={}] to {}",
						new Object[]{waitSearcher, waitFlush, vsearchServer.getServerUrl()});
			}
			return vsearchServer.commit(waitFlush, waitSearcher);
		}
	}
	
	private static class Optimize implements RequestProcess {
		
		private final int maxSegments;
		private final boolean waitSearcher;
		private final boolean waitFlush;
		
		public Optimize(int maxSegments, boolean waitSearcher, boolean waitFlush){
			this.maxSegments = maxSegments;
			this.waitSearcher = waitSearcher;
			this.waitFlush = waitFlush;
		}

		@Override
		public UpdateResponse requestProcess(VSearchServer vsearchServer)
				throws Exception {
			if(logger.isDebugEnabled()){
				logger.debug("commit[waitSearcher={}, waitFlush={}, maxSegments={}] to {}",
						new Object[]{waitSearcher, waitFlush, maxSegments, vsearchServer.getServerUrl()});
			}
			return vsearchServer.optimize(waitFlush, waitSearcher, maxSegments);
		}
	}
	
	private static class Rollback implements RequestProcess {

		@Override
		public UpdateResponse requestProcess(VSearchServer vsearchServer)
				throws Exception {
			if(logger.isDebugEnabled()){
				logger.debug("rollback to {}", vsearchServer.getServerUrl());
			}
			return vsearchServer.rollback();
		}
	}
	
	
	//deleteById
	public UpdateResponse deleteById(String id, String routeFieldValue) throws VSearchServerException, IOException{
		return batchRequest(groupAllWriter(routeFieldValue), new DeleteId(id));
	}
	
	@Override
	public UpdateResponse deleteById(String id) throws VSearchServerException, IOException {
		return batchRequest(allWriter(), new DeleteId(id));
	}

	//deleteById List<String>
	public UpdateResponse deleteById(List<String> ids, String routeFieldValue) throws VSearchServerException, IOException{
		return batchRequest(groupAllWriter(routeFieldValue), new DeleteIds(ids));
	}
	
	@Override
	public UpdateResponse deleteById(List<String> ids) throws VSearchServerException, IOException {
		return batchRequest(allWriter(), new DeleteIds(ids));
	}
	
	//deleteByQuery
	public UpdateResponse deleteByQuery(String query, String routeFieldValue) throws VSearchServerException, IOException{
		return batchRequest(groupAllWriter(routeFieldValue), new DeleteQuery(query));
	}
	
	@Override
	public UpdateResponse deleteByQuery(String query) throws VSearchServerException, IOException {
		return batchRequest(allWriter(), new DeleteQuery(query));
	}
	
	//commit
	public UpdateResponse commit(boolean waitFlush, boolean waitSearcher, String routeFieldValue) throws VSearchServerException, IOException{
		return batchRequest(groupAllWriter(routeFieldValue), new Commit(waitSearcher, waitFlush));
	}
	
	@Override
	public UpdateResponse commit(boolean waitFlush, boolean waitSearcher) throws VSearchServerException, IOException {
		return batchRequest(allWriter(), new Commit(waitSearcher, waitFlush));
	}
	
	//optimize
	public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher, int maxSegments, String routeFieldValue) throws VSearchServerException, IOException{
		return batchRequest(groupAllWriter(routeFieldValue), new Optimize(maxSegments, waitSearcher, waitFlush));
	}
	
	@Override
	public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher, int maxSegments) throws VSearchServerException, IOException {
		return batchRequest(allWriter(), new Optimize(maxSegments, waitSearcher, waitFlush));
	}
	
	//rollback
	public UpdateResponse rollback(String routeFieldValue) throws VSearchServerException, IOException{
		return batchRequest(groupAllWriter(routeFieldValue), new Rollback());
	}
	
	@Override
	public UpdateResponse rollback() throws VSearchServerException, IOException {
		return batchRequest(allWriter(), new Rollback());
	}
	
	/**
	 * Turns a missing machine into VSearchServerException so callers see one exception type.
	 */
	public List<CloudClient> groupAllWriter(String routeFieldValue) throws VSearchServerException{
		try {
			return getCloudClientEngineNotNull().positionGroupAllServerWrite(routeFieldValue);
		} catch (NetworkingException.NoMachineException e) {
			throw new VSearchServerException("NoMachineException", e);
		}
	}
	
	/**
	 * Every writer known to the engine, across all groups.
	 */
	public List<CloudClient> allWriter() throws VSearchServerException{
		try {
			return getCloudClientEngineNotNull().serverWriters();
		} catch (NetworkingException.NoMachineException e) {
			throw new VSearchServerException("NoMachineException", e);
		}
	}

	public String getSecondHashParams() {
		return secondHashParams;
	}

	public void setSecondHashParams(String secondHashParams) {
		this.secondHashParams = secondHashParams;
	}

	public String getHashParam() {
		return hashParam;
	}

	public void setHashParam(String hashParam) {
		this.hashParam = hashParam;
	}
	
	public String getValueForHash() {
		return valueForHash;
	}

	public void setValueForHash(String valueForHash) {
		this.valueForHash = valueForHash;
	}

	public void setLoadBalancerFactory(
			LoadBalancerFactory<CloudClient> loadBalancerFactory) {
		this.loadBalancerFactory = loadBalancerFactory;
	}

	/**
	 * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
	 * check under the lock keeps two threads from both building an engine.
	 */
	protected CloudClientEngine getCloudClientEngineNotNull() {
		if (cloudClientEngine == null) {
			synchronized (this) {
				if (cloudClientEngine == null) {
					cloudClientEngine = new CloudClientEngine(
							networkClientConfig,
							getLoadBalancerFactoryNotNull(),
							getCloudClientFactoryNotNull());
				}
			}
		}
		return cloudClientEngine;
	}
	
	/**
	 * A default factory copies the inherited timeout and retry count once, at creation; later
	 * changes to them are not passed on.
	 */
	protected CloudClientFactory getCloudClientFactoryNotNull() {
		if (cloudClientFactory == null) {
			cloudClientFactory = new CloudClientFactory();
			cloudClientFactory.setTimeout(getTimeout());
			cloudClientFactory.setMaxRetrie(getMaxRetrie());
		}
		return cloudClientFactory;
	}

	/**
	 * The default balancer hashes keys with MD5 on a consistent-hash ring and picks read replicas
	 * with the route below.
	 */
	protected LoadBalancerFactory<CloudClient> getLoadBalancerFactoryNotNull() {
		if (loadBalancerFactory == null) {
			loadBalancerFactory = new ConsistentHashPartitionedLoadBalancerFactory<CloudClient>(
					new MD5HashFunction(),
					new VsearchBitAndSecondaryReadRoute<CloudClient>());
		}
		return loadBalancerFactory;
	}

	class VsearchBitAndSecondaryReadRoute<C extends Client>
			extends BitAndSecondaryRoute<C> {

		/**
		 * Picks a read replica of the node by hashing the second key over its machines minus the
		 * global blacklist. For example, a hash of -7 becomes 7, and with 3 replicas left 7 % 3 =
		 * 1 picks the second one; Integer.MIN_VALUE becomes 0.
		 */
		public C doSecondConvertRead(int nodeId,
				RouteKey<?> secondlyKey) {

			NamedNode<C> node = locator.getNode(nodeId);
			
			ArrayList<C> replicas = new ArrayList<C>(node.getrMachine());
			
			replicas.removeAll(BlackList.blackList.getList());
			
			String key = secondlyKey.getKey().toString();
			int hashCode = HashAlgorithms.oneByOneHash(key);
			hashCode = hashCode >= 0 ? hashCode : (-hashCode & Integer.MAX_VALUE);
			
			// When every replica is blacklisted there is nothing to choose, and null is returned,
			// which the read path reports as no cloud client found.
			if(replicas.size() == 0) {
				return null;
			}

			return replicas.get(hashCode % replicas.size());
		}
	}

	public void setCloudClientFactory(CloudClientFactory cloudClientFactory) {
		this.cloudClientFactory = cloudClientFactory;
	}

	public boolean isAlwaysAddToGroupAllServer() {
		return alwaysAddToGroupAllServer;
	}

	public void setAlwaysAddToGroupAllServer(boolean alwaysAddToGroupAllServer) {
		this.alwaysAddToGroupAllServer = alwaysAddToGroupAllServer;
	}

	public void setDispatcherTimeout(int dispatcherTimeout) {
		this.dispatcherTimeout = dispatcherTimeout;
	}

	public void setDispatcherCoreThread(int dispatcherCoreThread) {
		this.dispatcherCoreThread = dispatcherCoreThread;
	}

	public void setDispatcherMaxThread(int dispatcherMaxThread) {
		this.dispatcherMaxThread = dispatcherMaxThread;
	}

	public void setDispatcherThreadIdleMin(int dispatcherThreadIdleMin) {
		this.dispatcherThreadIdleMin = dispatcherThreadIdleMin;
	}

	/**
	 * An executor set here replaces the built-in pool, and the pool-size settings are then unused.
	 */
	public void setDispatcherExecutor(Executor dispatcherExecutor) {
		this.dispatcherExecutor = dispatcherExecutor;
	}

	/**
	 * Set to false to route reads by secondHashParams instead of the query parameters.
	 */
	public void setSecondHashUseURL(boolean secondHashUseURL) {
		this.secondHashUseURL = secondHashUseURL;
	}
	
	
}
