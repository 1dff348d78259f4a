package com.taobao.vsearch.client.response;

/**
 * 保存VSearch返回的properties相关信息
 * 
 * 
 */
public class VSearchPropertiesResponse extends VSearchResponseBase {
}
