package com.taobao.vsearch.client.response;

/**
 * 保存VSearch返回的ping查询结果信息
 * 
 */
public class VSearchPingResponse extends VSearchResponseBase {
}
