/*
 * Base for Volley requests that post a form-encoded UTF-8 body and hand the parsed result to one
 * listener. Volley calls getBody and getBodyContentType when sending, then the subclass's
 * parseNetworkResponse, and finally deliverResponse, which forwards to mListener.
 */
package com.zendetro.r2.zsjt.request;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * Volley请求基类：请求体作为表单（application/x-www-form-urlencoded）以UTF-8发送，
 * 解析后的结果交给listener；子类实现parseNetworkResponse
 */
public abstract class IRequest<T> extends Request<T> {
	protected static final String PROTOCOL_CHARSET = "utf-8";
	private static final String PROTOCOL_CONTENT_TYPE = "application/x-www-form-urlencoded; charset="
			+ PROTOCOL_CHARSET;

	private final Response.Listener<T> mListener;
	private final String mRequestBody;

	public IRequest(int method, String url, String requestBody,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		mRequestBody = requestBody;
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body gives null and no body is sent; UTF-8 is always supported in Java, so
			// the catch is not reached in practice.
			return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
