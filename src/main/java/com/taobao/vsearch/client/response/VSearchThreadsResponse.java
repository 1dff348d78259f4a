package com.taobao.vsearch.client.response;

/**
 * 保存VSearch返回的threads相关信息
 *         
 */
public class VSearchThreadsResponse extends VSearchResponseBase {
}
