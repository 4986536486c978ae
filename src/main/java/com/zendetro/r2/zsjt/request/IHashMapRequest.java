/*
 * Builds a Volley string request from a parameter map and decodes the response body into a String.
 * For POST the map becomes a form-encoded body, and for GET it is added to the URL as a query
 * string. Both constructors go through encodeUrl and encodeParams, which share mapToStringParams
 * for the k=v&... encoding. The response bytes are decoded with the charset from the response
 * headers.
 */
package com.zendetro.r2.zsjt.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 继承IRequest<String>类，在构造函数中传递IHashMap请求数据
 */
public class IHashMapRequest extends IRequest<String> {

	public IHashMapRequest(int method, String url, HashMap<String, Object> jsonRequest,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// The URL and body are computed by static helpers because they must be ready before
		// super(...) runs. The body is null for every method except POST.
		super(method, encodeUrl(url, method, jsonRequest), encodeParams(method, jsonRequest), listener,
				errorListener);
		
		// 8000 ms timeout with 0 retries, so a slow or failed request is reported once to
		// errorListener and is not resent.
		setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	private static String encodeParams(int method, HashMap<String, Object> param){
		if(method == Request.Method.POST){
			return mapToStringParams(param);
		}
		return null;
	}
	
	private static String encodeUrl(String url, int method, HashMap<String, Object> param){
		// For POST the parameters travel in the body, so the URL stays as given. A null map also
		// leaves the URL unchanged.
		if(method == Request.Method.POST || param == null){
			return url;
		}else if(method == Request.Method.GET){
			// For example "/list" with {a=1} becomes "/list?a=1". An empty map gives "/list?",
			// because mapToStringParams returns "".
			url+="?"+mapToStringParams(param);
			return url;
		}
		return null;
	}

	public IHashMapRequest(String url, HashMap<String, Object> jsonRequest,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// The method follows from the map: null gives a GET to the unchanged URL, and non-null
		// gives a POST with a form body.
		this(jsonRequest == null ? Request.Method.GET : Request.Method.POST, url, jsonRequest,
				listener, errorListener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> ret = null;
		String jstr = null;
		try {
			// The charset comes from the Content-Type header, and Volley's parseCharset falls back
			// to ISO-8859-1 when none is given.
			jstr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			ret = Response.success(jstr, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			ret = Response.error(new ParseError(e));
		} catch (Exception e){
			// Any other failure during decoding also becomes a ParseError, so it reaches
			// errorListener and does not escape the network thread.
			ret = Response.error(new ParseError(e));
		}

		return ret;
	}
	
	/**
	 * Joins the entries as k=v pairs separated by '&', each URL-encoded in UTF-8, in HashMap
	 * iteration order; for example {a=1, b=x&y} can give "a=1&b=x%26y". Returns null for a null map
	 * and "" for an empty one.
	 */
	private static String mapToStringParams(HashMap<String, Object> maps){
		String ret = null;
		if(maps != null){
			ret = "";
			Iterator<Map.Entry<String, Object>> it = maps.entrySet().iterator();
			while (it.hasNext()) {  
				Map.Entry<String, Object> entry = it.next();
			    String k = entry.getKey();
			    Object v = entry.getValue();
			    try {
			        // A null value throws NullPointerException at toString(). Each pair ends with
			        // '&', and the last one is trimmed after the loop.
			        ret += URLEncoder.encode(k, PROTOCOL_CHARSET)+"="+URLEncoder.encode(v.toString(), PROTOCOL_CHARSET)+"&";
			    } catch (UnsupportedEncodingException e) {
			        // The checked exception is rethrown unchecked, because this helper is called
			        // inside a constructor argument.
			        throw new IllegalStateException(e);
			    }
			}  
		}
		if(ret != null && ret.length() > 0){
			// For example "a=1&b=2&" becomes "a=1&b=2". An empty string is left as it is.
			ret = ret.substring(0, ret.length()-1);
		}
		
		return ret;
	}
}
