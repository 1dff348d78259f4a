/*
 * Sends one query to several search groups and merges their answers. With no route map,
 * queryByRouteShards copies the params for one reader per group. Otherwise it hashes each route
 * key to a node through positionReader and overlays that key's parameters on a copy of the base
 * params. The targets go to ShardQueryUtils.query on a shared pool, and any exception is returned
 * as an error response instead of being thrown.
 */
package com.taobao.vsearch.client.shard;

import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.vsearch.client.QueryOnlyVSearchServer;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.client.impl.cloud.CloudClientEngine;
import com.taobao.vsearch.client.response.QueryResponse;
import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.NamedList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>支持指定多个路由值的被路由查询的服务器客户端</b> 基于route-value，进行二次散列，定位出group<br>
 * 依赖服务注册发现管理服务 {@link CloudClientEngine}
 * 
 */
public class RouteShardsQueryVSearchServer extends QueryOnlyVSearchServer {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(RouteShardsQueryVSearchServer.class);

	/**
	 * Core size 0 with a SynchronousQueue: a task not taken by an idle thread starts a new thread,
	 * with no upper bound, and idle threads end after five seconds.
	 */
	protected static Executor commExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>());

	private CloudClientEngine cloudClientEngine;

	private Integer modValue;

	RouteShardsQueryVSearchServer() {

	}

	public RouteShardsQueryVSearchServer(CloudClientEngine cloudClientEngine) {
		super();
		this.cloudClientEngine = cloudClientEngine;
	}

	/**
	 * 不支持，请使用{@link #queryByRouteShards(VSearchParams, Map)}
	 */
	@Override
	public NamedList<Object> query(VSearchRequest request) throws VSearchServerException, IOException {
		throw new UnsupportedOperationException("queryByShards instead of");
	}

	/**
	 * 这个是跨组查询时使用的方法，用来请求多个shard<br>
	 * 
	 * 如果routeQuery为空，就所有机器都去读。 如果传递了这个，就认为是参数不一样，自己二次散列
	 * 
	 * @param params
	 * @param routeQuery
	 * @return
	 * @throws VSearchServerException
	 */
	public QueryResponse queryByRouteShards(VSearchParams params, Map<Long, VSearchParams> routeQuery)
			throws VSearchServerException, IOException {
		// shardInfo is turned on only when info logging is enabled and params is modifiable; it is
		// read back after the query to log each shard request.
		if (params instanceof ModifiableVSearchParams) {
			if (logger.isInfoEnabled()) {
				((ModifiableVSearchParams) params).set("shardInfo", new String[] { "true" });
			}
		}
		List<ServerAndQuery> ccs = new ArrayList<ServerAndQuery>();
		// A null or empty route map means a full read, which throws before sending anything unless
		// q is present.
		if (null == routeQuery || routeQuery.size() < 1) {
			if (params.get("q") == null) {
				throw new VSearchServerException("all server need q params");
			}
			// 全量读取，需要走这里
			try {
				for (CloudClient cc : cloudClientEngine.serverAllOneReaders()) {
					ModifiableVSearchParams myParams = new ModifiableVSearchParams(params);
					ServerAndQuery saq = new ServerAndQuery(cc, myParams);
					ccs.add(saq);
				}
			} catch (NetworkingException.NoMachineException e) {
				logger.warn("find all read service(one on group)", e);
			}
		} else {
			// 指定路由转发
			for (Map.Entry<Long, VSearchParams> routeEntry : routeQuery.entrySet()) {
				try {
					// 每次指定路由时，都需要拷贝原来的参数
					ModifiableVSearchParams myParams = new ModifiableVSearchParams(params);

					// 这里设置了每个子查询的相关参数
					Iterator<String> subIt = routeEntry.getValue().getParameterNamesIterator();
					while (subIt.hasNext()) {
						String subKey = subIt.next();
						// Route-specific values replace any base value of the same name, and
						// multi-valued parameters are copied whole.
						myParams.set(subKey, routeEntry.getValue().getParams(subKey));
					}
					ServerAndQuery saq = new ServerAndQuery(positionReader(routeEntry.getKey()), myParams);
					ccs.add(saq);
				} catch (NetworkingException.NoMachineException e) {
					logger.warn("route_value=" + routeEntry.getKey() + " not found service", e);
				}
			}
		}
		QueryResponse qr = null;
		try {
			qr = ShardQueryUtils.query(ccs, params, commExecutor, logger);
			if (params.getBool("shardInfo", false) && qr.getResponse() != null) {
				@SuppressWarnings("unchecked")
				NamedList<Object> dsi = (NamedList<Object>) qr.getResponse().get("debugShardInfo");
				if (dsi != null) {
					for (Object sd : dsi.getAll("shard")) {
						logger.info("shard request => {}", sd);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including during the merge, is returned as a response holding only an
			// "exception" entry, so callers must inspect the result.
			qr = new QueryResponse();
			NamedList<Object> nl = new NamedList<Object>();
			nl.add("exception", VSearchException.toStr(e));
			qr.setResponse(nl);
			logger.warn("query error by", e);
		}
		return qr;
	}

	CloudClient positionReader(Long hashValue) throws NetworkingException.NoMachineException {
		int size = 1;
		// When modValue is set it fixes the modulus; otherwise the modulus follows the current
		// node count, so targets shift when nodes join or leave.
		if (null == modValue) {
			size = cloudClientEngine.getCurrentNodes().size();
		} else {
			size = modValue.intValue();
		}
		// Example: with 4 current nodes, route key 10 has Long hashCode 10, giving node index 10 %
		// 4 = 2.
		int hashCode = Math.abs(hashValue.hashCode());
		int myId = hashCode % size;
		return cloudClientEngine.doSecondConvertRead(myId, null);
	}

	public void setModValue(Integer modValue) {
		this.modValue = modValue;
	}

}
