/*
 * Pairs one target client with the parameters to send it, as a single unit of work in a shard
 * query.
 */
package com.taobao.vsearch.client.shard;

import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;

public class ServerAndQuery {
	CloudClient cloud;
	ModifiableVSearchParams params;
	public ServerAndQuery(CloudClient cloud,
			ModifiableVSearchParams params) {
		super();
		this.cloud = cloud;
		this.params = params;
	}
	
}
