/*
 * Merges several UpdateResponse results into one response whose "response" entry is a list holding
 * one NamedList per merged result. The no-arg constructor builds that skeleton, and
 * addUpdateResponse appends to it in argument order. A failed result's body is replaced by its
 * response code and a timestamped stack trace, and every entry is tagged with its request URL.
 */
package com.taobao.vsearch.client.response;

import com.taobao.vsearch.common.util.NamedList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 执行更新操作的Response，封装了各分片返回的Response。合并后响应的数据结构如下所示
 * <pre>
 * {
 * "responseHeader":{},
 * "response":[{ //封装的每个分片返回的response
 *      ...
 *      "requestUrl":...
 *      }...
 *      ]
 * }
 * </pre>   
 * 子Response出现异常时，包含errorCode和msg
 * 
 */
public class CloudUpdateResponse extends UpdateResponse {

	private static final long serialVersionUID = 1L;

	public CloudUpdateResponse() {
		super();
		NamedList<Object> resp = new NamedList<Object>();
		setResponse(resp);
		resp.add("responseHeader", new NamedList<Object>());
		List<NamedList<Object>> listResp = new LinkedList<NamedList<Object>>();
		resp.add("response", listResp);
	}

	@SuppressWarnings("unchecked")
	private List<NamedList<Object>> getResponses() {
		// Works because every constructor goes through the no-arg one, which stores the list under
		// "response".
		return (List<NamedList<Object>>) this.getResponse().get("response");
	}

	public CloudUpdateResponse(UpdateResponse... urs) {
		this();
		addUpdateResponse(urs);
	}

	public CloudUpdateResponse addUpdateResponse(UpdateResponse... urs) {
		for (UpdateResponse ur : urs) {
			List<NamedList<Object>> listResp = this.getResponses();
			NamedList<Object> sResp = ur.getResponse();
			if (null == sResp) {
				sResp = new NamedList<Object>();
			}
			// A failed result drops any body it carried; its entry keeps only errorCode, msg and
			// requestUrl.
			if (ur.getException() != null) {
				sResp = new NamedList<Object>();
				sResp.add("errorCode", ur.getResponseCode());
				String msg = exceptionToString(ur.getException());
				sResp.add("msg", msg);
			}
			// Added to every entry, success or failure, so each list item can be traced back to
			// its request.
			sResp.add("requestUrl", ur.getRequestUrl());
			listResp.add(sResp);
		}
		return this;
	}

	public static String exceptionToString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		// The message starts with "data:" and the current time on its own line, followed by the
		// full stack trace.
		sw.append("data:").append(new Date().toString()).append("\n");
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

}
