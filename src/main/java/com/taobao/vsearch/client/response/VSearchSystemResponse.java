package com.taobao.vsearch.client.response;

/**
 * 保存VSearch返回的System信息
 * 
 */
public class VSearchSystemResponse extends VSearchResponseBase {
}
