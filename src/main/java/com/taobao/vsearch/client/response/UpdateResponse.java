/*
 * Update result that records a thrown exception and a response code on top of the base response.
 * Success is decided only by whether an exception was set, not by the code.
 */
package com.taobao.vsearch.client.response;

import com.taobao.vsearch.common.util.NamedList;

/**
 * 针对执行更新操作请求的Response，继承了VSearchResponseBase，当更新过程中出现异常时，{@link #exception}字段记录了抛出的异常
 * {@link #rspCode} 该字段为响应状态码
 * 
 */
public class UpdateResponse extends VSearchResponseBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared read-only instance: each of the five setters overridden here throws
	 * UnsupportedOperationException, so one caller's writes can never reach another through it.
	 */
	public static final UpdateResponse DEFAULT = new UpdateResponse() {
		private static final long serialVersionUID = 1L;

		@Override
		public void setException(Throwable exception) {
			throw new UnsupportedOperationException("don't modify");
		}

		@Override
		public void setRequestUrl(String requestUrl) {
			throw new UnsupportedOperationException("don't modify");
		}

		@Override
		public void setResponse(NamedList<Object> response) {
			throw new UnsupportedOperationException("don't modify");
		}

		@Override
		public void setResponseCode(int rspCode) {
			throw new UnsupportedOperationException("don't modify");
		}

		@Override
		public void setElapsedTime(long elapsedTime) {
			throw new UnsupportedOperationException("don't modify");
		}
	};
	private Throwable exception;
	private int rspCode;

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public int getResponseCode() {
		return rspCode;
	}

	public void setResponseCode(int rspCode) {
		this.rspCode = rspCode;
	}

	/**
	 * 判断是否执行成功
	 * 
	 * @return true 如果没有发生异常，返回true，发生异常返回false
	 */
	public boolean isSuccessful() {
		// A response code alone never makes this false; only a non-null exception does.
		return (exception == null);
	}

	/**
	 * 判断是否执行失败
	 * 
	 * @return true 如果执行过程中失败返回true，当没有发生异常返回false
	 */
	public boolean isFailure() {
		return (exception != null);
	}

}
