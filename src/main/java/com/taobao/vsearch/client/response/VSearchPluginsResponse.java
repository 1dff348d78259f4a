package com.taobao.vsearch.client.response;

/**
 * 保存VSearch返回的Plugins结果信息
 *         
 */
public class VSearchPluginsResponse extends VSearchResponseBase {
}
