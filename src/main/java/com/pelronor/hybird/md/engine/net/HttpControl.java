/*
 * Wraps an asynchronous HTTP request library so callers issue GET, PUT, DELETE, HEAD, POST, upload
 * and download calls and get results through one IHttpCallback. Each verb method fills in defaults
 * for the tag, params and headers, then builds a request. It attaches an OkHttpClient from
 * getOkHttpClient, which can carry a client certificate, and starts the request. A delayed
 * runnable on the main-thread handler acts as a per-call timeout. Two AtomicBoolean flags shared
 * between that runnable and the response listener decide whether the caller sees the response or
 * the timeout failure. Tags tie requests to cancelTask-style cancellation through cannelTask.
 */
package com.pelronor.hybird.md.engine.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.net.okhttp.common.ANRequest;
import com.pelronor.hybird.md.engine.net.okhttp.common.Priority;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadProgressListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.JSONObjectRequestListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.OkHttpResponseAndStringRequestListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.UploadProgressListener;
import com.pelronor.hybird.md.engine.util.HttpsUtils;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * The shared instance is lazily created through getHttpControl. The constructor is public, so
 * separately constructed instances also work; they just get their own handler and thread pool.
 */
public class HttpControl {
	/**
	 * Marked volatile so the double-checked locking in getHttpControl publishes a fully
	 * constructed object to other threads.
	 */
	static volatile HttpControl httpControl = null;
	public static HttpControl getHttpControl(){
		// The first check skips locking once the instance exists. The second check inside the lock
		// stops two threads that both saw null from each creating an instance.
		if(httpControl == null){
			synchronized(HttpControl.class){
				if(httpControl == null){
					httpControl = new HttpControl();
				}
			}
		}
		return httpControl;
	}
	
	/**
	 * Bound to the main looper, so every timeout runnable posted here runs on the UI thread,
	 * whichever thread started the request.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only the POST and upload builders pass this cached pool as their executor. The GET, PUT,
	 * DELETE and HEAD requests leave the executor unset.
	 */
	Executor requestExecutor = Executors.newCachedThreadPool();
	/**
	 * Delegates to OkHttp's standard hostname check. getOkHttpClient installs it only when a
	 * caller passes isUseHostnameVerifier as true.
	 */
	HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return OkHostnameVerifier.INSTANCE.verify(hostname, session);
		}
	}; 
	public HttpControl(){
		
	}
	/**
	 * Uses the URL itself as the tag, so cannelTask(url) cancels this call. It applies a 6-second
	 * timeout with no hostname verifier.
	 */
	public void get(String url,final IHttpCallback callback){
		get(url, null, null,null, url, 6, false,false, callback);
	}
	/**
	 * Same defaults as the one-argument form (URL as tag, 6-second timeout), with caller-supplied
	 * params, headers and certificate options.
	 */
	public void get(String url ,final Map<String, String> params,final Map<String, String> headers,final Map<String, String> clientOptions,final IHttpCallback callback){
		get(url,params,headers,clientOptions,url,6,false,false, callback);
	}
	public void get(String url ,final Map<String, String> params,final Map<String, String> headers,final Map<String, String> clientOptions,final String tag,final IHttpCallback callback){
		get(url,params,headers,clientOptions,tag,6,false,false, callback);
	}
	/**
	 * 
	 * @param url
	 * @param params
	 * @param headers
	 * @param clientOptions 请求客户端Https证书参数
	 * @param tag
	 * @param timeout
	 * @param cache
	 * @param isUseHostnameVerifier
	 * @param callback
	 */
	public void get(String url ,Map<String, String> params,Map<String, String> headers,final Map<String, String> clientOptions,String tag, long timeout, boolean cache,boolean isUseHostnameVerifier, IHttpCallback callback){
		// An empty or null tag gets the current time in milliseconds, so every request has a tag.
		// Two calls in the same millisecond would share one.
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		
		// Null maps become empty ones so the builder calls below never receive null.
		if(params==null){
			params = new HashMap<String, String>();
		}
		if(headers==null){
			headers = new HashMap<String, String>();
		}
		// The fixed ACCEPT header is added before the caller's headers, so the caller's map comes
		// later in the builder chain.
		ANRequest.GetRequestBuilder getRequestBuilder =  Networking.get(url)
				.setTag(tag)
				.addQueryParameter(params)
				.addHeaders("ACCEPT", "*/*")
				.addHeaders(headers);
		// A fresh client is built per request, because the hostname and certificate settings can
		// differ from call to call.
		OkHttpClient.Builder okHttpBuilder = getOkHttpClient(isUseHostnameVerifier,clientOptions);
		if(okHttpBuilder!=null){
			
			getRequestBuilder.setOkHttpClient(okHttpBuilder.build());
		}
		final ANRequest anRequest = getRequestBuilder.build();
		// isTimeout is set by the timeout runnable and isResult by the listener. Each side checks
		// the other's flag so the callback normally receives either the response or the timeout
		// failure, not both.
		final AtomicBoolean isTimeout = new AtomicBoolean(false);
		final AtomicBoolean isResult = new AtomicBoolean(false);
		// The timeout is in seconds; the delay is timeout * 1000 ms, so the default 6 becomes 6000
		// ms. Zero or a negative value posts no timer, leaving only the client's own 30-minute
		// limits.
		if(timeout>0){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The timeout failure is reported to the caller as error code 1 with the body
					// text "time out".
					ANError anError = new ANError();
					anError.setErrorCode(1);
					anError.setErrorBody("time out");
					isTimeout.set(true);
					// If the listener already marked a result, the timer returns without
					// cancelling the request or calling the callback.
					if(isResult.get()){
						return;
					}
					anRequest.cancel(true);
					if(callback != null ){
						callback.callbackFaild(anError.getErrorCode(),anError.getErrorBody());
					}
					
				}
			}, timeout * 1000);
		}
		anRequest.getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
			
			@Override
			public void onResponse(Response okhttpResponse, String response) {
				// Header values are flattened for the callback: a name that appears more than once
				// maps to the List of its values, otherwise to a single String. For example, two
				// Set-Cookie lines give a two-element list, while one Content-Type gives a plain
				// string.
				Headers headers = okhttpResponse.headers();
				Set<String> headerNames = headers.names();
				HashMap<String,Object> headerMap = new HashMap<String, Object>();
				for (String key : headerNames) {
					if(headers.values(key).size()>1){
						headerMap.put(key, headers.values(key));
					}else{
						headerMap.put(key, headers.get(key));
					}
				}
				// isResult is set before isTimeout is read, so a timer that fires afterwards sees
				// the result and stays silent.
				isResult.set(true);
				if(isTimeout.get()){
					return;
				}
				if(callback != null ){
					callback.callbackSuccess(headerMap,response);
					// A completed text response reports progress as 100 of 100 right after
					// success, giving callers a final progress tick.
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				// onError checks the timeout flag first; a cancellation caused by the timer is
				// usually delivered here, and it must not produce a second failure callback.
				if(isTimeout.get()){
					return;
				}
				isResult.set(true);
				if(callback != null ){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	/**
	 * Same flow as the full get method, but it builds a PUT. Params still go into the query string
	 * through addQueryParameter, not into a body.
	 */
	public void put(String url ,Map<String, String> params,Map<String, String> headers,final Map<String, String> clientOptions,String tag, long timeout, boolean cache,boolean isUseHostnameVerifier, IHttpCallback callback){
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		
		if(params==null){
			params = new HashMap<String, String>();
		}
		if(headers==null){
			headers = new HashMap<String, String>();
		}
		// The cast narrows the builder returned by the chained calls back to PutRequestBuilder so
		// setOkHttpClient and build can be called on it.
		ANRequest.PutRequestBuilder putRequestBuilder =(ANRequest.PutRequestBuilder) Networking.put(url)
				.setTag(tag)
				.addQueryParameter(params)
				.addHeaders("ACCEPT", "*/*")
				.addHeaders(headers);
		OkHttpClient.Builder okHttpBuilder = getOkHttpClient(isUseHostnameVerifier,clientOptions);
		if(okHttpBuilder!=null){
			putRequestBuilder.setOkHttpClient(okHttpBuilder.build());
		}
		final ANRequest anRequest = putRequestBuilder.build();
		final AtomicBoolean isTimeout = new AtomicBoolean(false);
		final AtomicBoolean isResult = new AtomicBoolean(false);
		// The timeout handling matches get: the delay is in seconds, and the error is code 1 with
		// "time out".
		if(timeout>0){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ANError anError = new ANError();
					anError.setErrorCode(1);
					anError.setErrorBody("time out");
					isTimeout.set(true);
					if(isResult.get()){
						return;
					}
					anRequest.cancel(true);
					if(callback != null ){
						callback.callbackFaild(anError.getErrorCode(),anError.getErrorBody());
					}
					
				}
			}, timeout * 1000);
		}
		anRequest.getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
			
			@Override
			public void onResponse(Response okhttpResponse, String response) {
				// Header flattening is the same as in get: repeated names become lists, single
				// names become strings.
				Headers headers = okhttpResponse.headers();
				Set<String> headerNames = headers.names();
				HashMap<String,Object> headerMap = new HashMap<String, Object>();
				for (String key : headerNames) {
					if(headers.values(key).size()>1){
						headerMap.put(key, headers.values(key));
					}else{
						headerMap.put(key, headers.get(key));
					}
				}
				isResult.set(true);
				if(isTimeout.get()){
					return;
				}
				if(callback != null ){
					callback.callbackSuccess(headerMap,response);
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				if(isTimeout.get()){
					return;
				}
				isResult.set(true);
				if(callback != null ){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	public void delete(String url ,Map<String, String> params,Map<String, String> headers,final Map<String, String> clientOptions,String tag, long timeout, boolean cache,boolean isUseHostnameVerifier, IHttpCallback callback){
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		
		if(params==null){
			params = new HashMap<String, String>();
		}
		if(headers==null){
			headers = new HashMap<String, String>();
		}
		ANRequest.DeleteRequestBuilder deleteRequestBuilder =(ANRequest.DeleteRequestBuilder) Networking.delete(url)
				.setTag(tag)
				.addQueryParameter(params)
				.addHeaders("ACCEPT", "application/json")
				.addHeaders(headers);
		OkHttpClient.Builder okHttpBuilder = getOkHttpClient(isUseHostnameVerifier,clientOptions);
		if(okHttpBuilder!=null){
			deleteRequestBuilder.setOkHttpClient(okHttpBuilder.build());
		}
		final ANRequest anRequest = deleteRequestBuilder.build();
		final AtomicBoolean isTimeout = new AtomicBoolean(false);
		final AtomicBoolean isResult = new AtomicBoolean(false);
		// The timer cancels the request only when no result has arrived, as in get.
		if(timeout>0){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ANError anError = new ANError();
					anError.setErrorCode(1);
					anError.setErrorBody("time out");
					isTimeout.set(true);
					if(isResult.get()){
						return;
					}
					anRequest.cancel(true);
					if(callback != null ){
						callback.callbackFaild(anError.getErrorCode(),anError.getErrorBody());
					}
					
				}
			}, timeout * 1000);
		}
		anRequest.getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
			
			@Override
			public void onResponse(Response okhttpResponse, String response) {
				// Header flattening is the same as in get.
				Headers headers = okhttpResponse.headers();
				Set<String> headerNames = headers.names();
				HashMap<String,Object> headerMap = new HashMap<String, Object>();
				for (String key : headerNames) {
					if(headers.values(key).size()>1){
						headerMap.put(key, headers.values(key));
					}else{
						headerMap.put(key, headers.get(key));
					}
				}
				isResult.set(true);
				if(isTimeout.get()){
					return;
				}
				if(callback != null ){
					callback.callbackSuccess(headerMap,response);
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				if(isTimeout.get()){
					return;
				}
				isResult.set(true);
				if(callback != null ){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	/**
	 * HEAD follows the same path as DELETE, including the application/json ACCEPT value. The
	 * success callback gets the header map and whatever string the library produced for the body.
	 */
	public void head(String url ,Map<String, String> params,Map<String, String> headers,final Map<String, String> clientOptions,String tag, long timeout, boolean cache,boolean isUseHostnameVerifier, IHttpCallback callback){
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		
		if(params==null){
			params = new HashMap<String, String>();
		}
		if(headers==null){
			headers = new HashMap<String, String>();
		}
		ANRequest.HeadRequestBuilder headRequestBuilder =(ANRequest.HeadRequestBuilder) Networking.head(url)
				.setTag(tag)
				.addQueryParameter(params)
				.addHeaders("ACCEPT", "application/json")
				.addHeaders(headers);
		OkHttpClient.Builder okHttpBuilder = getOkHttpClient(isUseHostnameVerifier,clientOptions);
		if(okHttpBuilder!=null){
			headRequestBuilder.setOkHttpClient(okHttpBuilder.build());
		}
		final ANRequest anRequest = headRequestBuilder.build();
		final AtomicBoolean isTimeout = new AtomicBoolean(false);
		final AtomicBoolean isResult = new AtomicBoolean(false);
		// The timer has the same semantics as the other verbs: delay in seconds, error code 1.
		if(timeout>0){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ANError anError = new ANError();
					anError.setErrorCode(1);
					anError.setErrorBody("time out");
					isTimeout.set(true);
					if(isResult.get()){
						return;
					}
					anRequest.cancel(true);
					if(callback != null ){
						callback.callbackFaild(anError.getErrorCode(),anError.getErrorBody());
					}
					
				}
			}, timeout * 1000);
		}
		anRequest.getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
			
			@Override
			public void onResponse(Response okhttpResponse, String response) {
				// Header flattening is the same as in get.
				Headers headers = okhttpResponse.headers();
				Set<String> headerNames = headers.names();
				HashMap<String,Object> headerMap = new HashMap<String, Object>();
				for (String key : headerNames) {
					if(headers.values(key).size()>1){
						headerMap.put(key, headers.values(key));
					}else{
						headerMap.put(key, headers.get(key));
					}
				}
				isResult.set(true);
				if(isTimeout.get()){
					return;
				}
				if(callback != null ){
					callback.callbackSuccess(headerMap,response);
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				if(isTimeout.get()){
					return;
				}
				isResult.set(true);
				if(callback != null ){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	/**
	 * A blocking PUT using HttpURLConnection instead of the async library. It returns the response
	 * text, or an empty string if the URL is malformed, the status is not 200, or any exception is
	 * thrown. Android rejects network I/O on the main thread, so it must be called from a
	 * background thread.
	 */
	public String httpUrlConnectionPut(String path,String...  info)
	{
		String result = "";
		URL url = null;
		try
		{
			// On a malformed URL the exception is only printed and url stays null, which skips the
			// request and returns "".
			url = new URL(path);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		if (url != null)
		{
			try
			{
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("content-type", "application/json");
				
				// 设置是否向HttpURLConnection输出
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// Only the connect phase is limited, to 5000 ms; reading the response has no
				// timeout set here.
				urlConnection.setConnectTimeout(5 * 1000); // 设置超时时间
				urlConnection.setRequestMethod("PUT");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				
				// Writing to the output stream sends the request, so all request properties and
				// the method must be set before this point.
				DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
				String jsonStr = "{\"appid\":6,\"appkey\":\"YOUR_APP_KEY\",\"openid\":200}";
				dos.writeBytes(jsonStr);
				dos.flush();
				dos.close();
				
				// Any status other than 200 leaves result empty; the error body is never read.
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					// 获取返回的数据
					InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					// Lines are joined without separators. A body of "a\nb" comes back as "ab".
					String line = "";
					while ((line = bufferedReader.readLine()) != null)
					{
						result += line;
					}
					inputStreamReader.close();
					urlConnection.disconnect();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * POST sends either a multipart form, when at least one file is listed, or a plain body. The
	 * body is the string, or the params url-encoded when the string is empty. The response and
	 * timeout handling match the other verbs.
	 */
	public void post(String url ,final Map<String, String> params,Map<String, String> headers,final Map<String, String> clientOptions,final Map<String, Set<String>> filesMap, String body,String tag, long timeout, boolean cache,boolean isUseHostnameVerifier, IHttpCallback callback){
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		
		// The caller's Content-Type header is remembered so it can be applied last and override
		// any content type chosen below.
		String headerContentType = null;
		if(headers!=null){
			headerContentType = headers.get("Content-Type");
		}else{
			headers = new HashMap<String, String>();
		}
		
		if(body == null){
			body = "";
		}
		
		Map<String, String> paramMap = null;
		if(params==null){
			paramMap = new HashMap<String, String>();
		}else{
			paramMap = params;
		}
		
		// Files are counted across all keys, so a map like {"img": []} has zero files and falls
		// through to a plain POST instead of multipart.
		boolean haveFiles = false;
		if(filesMap!=null&&filesMap.size()>0){
			Set<String> keys = filesMap.keySet();
			int filesCount = 0;
			for (String key : keys) {
				Set<String> filesTemp = filesMap.get(key);
				for (String fileName : filesTemp) {
					filesCount++;
				}
			}
			if(filesCount>0){
				haveFiles = true;
			}
		}
		
		final ANRequest anRequest ;
		
		if(haveFiles){
			// In multipart mode the params become form fields alongside the files, and the body
			// string is not sent.
			ANRequest.MultiPartBuilder multiPartBuilder = new ANRequest.MultiPartBuilder(url)
					.setTag(tag)
					.addMultipartParameter(paramMap)
					.addHeaders(headers)
					.addHeaders("ACCEPT", "*/*")
					.setPriority(Priority.LOW)
					.setExecutor(requestExecutor);
			OkHttpClient.Builder okHttpBuilder = getOkHttpClient(isUseHostnameVerifier,clientOptions);
			if(okHttpBuilder!=null){
				multiPartBuilder.setOkHttpClient(okHttpBuilder.build());
			}
			// Each file path is wrapped in a File under its key, so one key can carry several
			// parts. Nothing here checks that a path exists.
			Set<String> keys = filesMap.keySet();
			for (String key : keys) {
				Set<String> filesTemp = filesMap.get(key);
				for (String fileName : filesTemp) {
					multiPartBuilder.addMultipartFile(key,new File(fileName));
				}
			}
			// A caller-supplied Content-Type replaces the multipart type the builder would
			// otherwise use.
			if(!TextUtils.isEmpty(headerContentType)){
				multiPartBuilder.setContentType(headerContentType);
			}
			anRequest = multiPartBuilder.build();
		}else{
			// The plain path starts with the string body, which is empty when the caller passed
			// null.
			ANRequest.PostRequestBuilder postRequestBuilder = Networking.post(url)
					.setTag(tag)
					.addHeaders(headers)
					.addHeaders("ACCEPT", "*/*")
					.addStringBody(body)
					.setPriority(Priority.LOW)
					.setExecutor(requestExecutor);
			OkHttpClient.Builder okHttpBuilder = getOkHttpClient(isUseHostnameVerifier,clientOptions);
			if(okHttpBuilder!=null){
				
				postRequestBuilder.setOkHttpClient(okHttpBuilder.build());
			}
			// With an empty body and at least one param, the params are encoded as a form body and
			// the type is set to application/x-www-form-urlencoded. For example, {a=1} is sent as
			// form data rather than an empty body.
			if(TextUtils.isEmpty(body)&&paramMap.size()>0){
				postRequestBuilder.addStringBody(MDHttpUtil.getUrlEncodedBody(paramMap));
				postRequestBuilder.setContentType("application/x-www-form-urlencoded");
			}
			// Applied after the form-encoding branch, so an explicit Content-Type header wins even
			// over the url-encoded type.
			if(!TextUtils.isEmpty(headerContentType)){
				postRequestBuilder.setContentType(headerContentType);
			}
			anRequest = postRequestBuilder.build();
		}
		final AtomicBoolean isTimeout = new AtomicBoolean(false);
		final AtomicBoolean isResult = new AtomicBoolean(false);
		// Unlike get, this timer holds the request in a RequestRunnable, cancels it before
		// checking isResult, then clears the reference so a second run cannot cancel again.
		if(timeout>0){
			mHandler.postDelayed(new RequestRunnable(anRequest) {
				@Override
				public void run() {
					ANError anError = new ANError();
					anError.setErrorCode(1);
					anError.setErrorBody("time out");
					isTimeout.set(true);
					if(postRequest!=null){
						postRequest.cancel(true);
						postRequest=null;
					}
					// The cancel has already happened by this point. Only the failure callback is
					// suppressed when a result was recorded first.
					if(isResult.get()){
						return;
					}
					if(callback != null ){
						callback.callbackFaild(anError.getErrorCode(),anError.getErrorBody());
					}
				}
			}, timeout * 1000);
		}
		anRequest.getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
			
			@Override
			public void onResponse(Response okhttpResponse, String response) {
				// Header flattening is the same as in get.
				Headers headers = okhttpResponse.headers();
				Set<String> headerNames = headers.names();
				HashMap<String,Object> headerMap = new HashMap<String, Object>();
				for (String key : headerNames) {
					if(headers.values(key).size()>1){
						headerMap.put(key, headers.values(key));
					}else{
						headerMap.put(key, headers.get(key));
					}
				}
				isResult.set(true);
				if(isTimeout.get()){
					return;
				}
				if(callback != null ){
					callback.callbackSuccess(headerMap,response);
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				// A cancellation caused by the timer is ignored here, because the timer already
				// reported the failure.
				if(isTimeout.get()){
					return;
				}
				isResult.set(true);
				if(callback != null ){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	
	/**
	 * Always returns a non-null builder with 30-minute connect, read and write timeouts. Callers'
	 * null checks therefore always pass, and the handler timer is what limits a request in
	 * practice.
	 */
	private OkHttpClient.Builder getOkHttpClient(boolean isUseHostnameVerifier,Map<String, String> clientOptions) {
		// The application context is needed only to resolve certificate paths through
		// MDModlueUtil.getRealFilePath.
		Context context = MDApplication.getContext();
		OkHttpClient.Builder builder = new OkHttpClient()
				.newBuilder();
		if(isUseHostnameVerifier){
			builder.hostnameVerifier(hostnameVerifier);
		}
		builder.connectTimeout(30, TimeUnit.MINUTES)
				.readTimeout(30, TimeUnit.MINUTES)
				.writeTimeout(30, TimeUnit.MINUTES);
		
		// Without clientOptions the builder keeps OkHttp's default SSL setup. Any IOException
		// while opening certificate files is printed, and the builder is returned without the
		// custom factory.
		if(clientOptions!=null){
			try {
				//客户端证书keyStore路径
				String keyStorePath = "";
				//客户端证书秘钥库存储路径
				String bksPath = "";
				//客户端证书密钥
				String password = "";
				//客户端证书keyStore
				if(clientOptions.containsKey("path")){
					keyStorePath = clientOptions.get("path");
					
				}
				//客户端证书秘钥库
				if(clientOptions.containsKey("bksPath")){
					bksPath = clientOptions.get("bksPath");
					
				}
				if(clientOptions.containsKey("password")){
					password = clientOptions.get("password");
				}
				
				HttpsUtils.SSLParams sslParams = null;
				//如果秘钥库为空就使用客户端证书做为请求证书
				if(MDTextUtil.isEmpty(bksPath)){
					//客户端证书KeyStore秘钥库流
					InputStream  certificatesInputStream = null;
					// Paths go through getRealFilePath first, and a file is opened only when the
					// resolved path is non-empty and exists.
					if(!MDTextUtil.isEmpty(keyStorePath)){
						String fileReadPath = MDModlueUtil.getRealFilePath(keyStorePath, context);
						if(!MDTextUtil.isEmpty(fileReadPath)){
							File file = new File(fileReadPath);
							if(file!= null&&file.exists()){
								certificatesInputStream = new FileInputStream(file);
							}
						}
					}
					sslParams = HttpsUtils.getSslSocketFactory(certificatesInputStream);
				}else{
					//客户端证书秘钥库流
					InputStream  bksInputStream = null;
					//客户端证书密钥
					if(!MDTextUtil.isEmpty(password)){
						
						//获取证书文件读取路径
						String fileReadPath = MDModlueUtil.getRealFilePath(bksPath, context);
						if(!MDTextUtil.isEmpty(fileReadPath)){
							File file = new File(fileReadPath);
							if(file!= null&&file.exists()){
								bksInputStream = new FileInputStream(file);
							}
						}
					
						//客户端证书KeyStore秘钥库流
						InputStream  certificatesInputStream = null;
						if(!MDTextUtil.isEmpty(keyStorePath)){
							String keyStoreReadPath = MDModlueUtil.getRealFilePath(keyStorePath, context);
							if(!MDTextUtil.isEmpty(keyStoreReadPath)){
								File file = new File(keyStoreReadPath);
								if(file!= null&&file.exists()){
									certificatesInputStream = new FileInputStream(file);
								}
							}
						}
						// The password-protected store from bksPath and the optional "path" stream
						// are handed to HttpsUtils together.
						sslParams = HttpsUtils.getSslSocketFactory(bksInputStream, password, certificatesInputStream);
					}
					
							
				}
				
				// The custom factory and trust manager are installed only when one of the branches
				// above produced parameters.
				if (sslParams != null) {
					builder.sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return builder;
	}
	/**
	 * Variant of post that also sets a JSON object body and an explicit content type on the
	 * builder. It always builds its client with the hostname verifier off. A Content-Type header
	 * still overrides contentType, because it is applied last.
	 */
	public void post(String url , JSONObject jsonObject,String contentType,final Map<String, String> params,Map<String, String> headers,final Map<String, String> clientOptions,final Map<String, Set<String>> filesMap, String body,String tag, long timeout, boolean cache, IHttpCallback callback){
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		
		String headerContentType = null;
		if(headers!=null){
			headerContentType = headers.get("Content-Type");
		}else{
			headers = new HashMap<String, String>();
		}
		
		if(body == null){
			body = "";
		}
		
		Map<String, String> paramMap = null;
		if(params==null){
			paramMap = new HashMap<String, String>();
		}else{
			paramMap = params;
		}
		
		// A request counts as multipart only if at least one file name appears under some key, as
		// in the other post.
		boolean haveFiles = false;
		if(filesMap!=null&&filesMap.size()>0){
			Set<String> keys = filesMap.keySet();
			int filesCount = 0;
			for (String key : keys) {
				Set<String> filesTemp = filesMap.get(key);
				for (String fileName : filesTemp) {
					filesCount++;
				}
			}
			if(filesCount>0){
				haveFiles = true;
			}
		}
		
		final ANRequest anRequest ;
		
		if(haveFiles){
			// The contentType and JSON body are set on the multipart builder before files are
			// added. A header Content-Type below replaces contentType.
			ANRequest.MultiPartBuilder multiPartBuilder = new ANRequest.MultiPartBuilder(url)
					.setTag(tag)
					.addMultipartParameter(paramMap)
					.addHeaders(headers)
					.addHeaders("ACCEPT", "*/*")
					.setPriority(Priority.LOW)
					.setContentType(contentType)
					.addJSONObjectBody(jsonObject)
					.setExecutor(requestExecutor);
			// false is hard-coded, so this overload never installs the hostname verifier field.
			OkHttpClient.Builder okHttpBuilder = getOkHttpClient(false,clientOptions);
			if(okHttpBuilder!=null){
				multiPartBuilder.setOkHttpClient(okHttpBuilder.build());
			}
			Set<String> keys = filesMap.keySet();
			for (String key : keys) {
				Set<String> filesTemp = filesMap.get(key);
				for (String fileName : filesTemp) {
					multiPartBuilder.addMultipartFile(key,new File(fileName));
				}
			}
			if(!TextUtils.isEmpty(headerContentType)){
				multiPartBuilder.setContentType(headerContentType);
			}
			anRequest = multiPartBuilder.build();
		}else{
			// Both the string body and the JSON object are given to the builder. Which one is sent
			// is decided inside ANRequest.
			ANRequest.PostRequestBuilder postRequestBuilder = Networking.post(url)
					.setTag(tag)
					.addHeaders(headers)
					.addHeaders("ACCEPT", "*/*")
					.addStringBody(body)
					.setPriority(Priority.LOW)
					.setContentType(contentType)
					.addJSONObjectBody(jsonObject)
					.setExecutor(requestExecutor);
			OkHttpClient.Builder okHttpBuilder = getOkHttpClient(false,clientOptions);
			if(okHttpBuilder!=null){
				postRequestBuilder.setOkHttpClient(okHttpBuilder.build());
			}
			// Same rule as the other post: an empty body with params produces a form-encoded body
			// and type, overridden only by a Content-Type header.
			if(TextUtils.isEmpty(body)&&paramMap.size()>0){
				postRequestBuilder.addStringBody(MDHttpUtil.getUrlEncodedBody(paramMap));
				postRequestBuilder.setContentType("application/x-www-form-urlencoded");
			}
			if(!TextUtils.isEmpty(headerContentType)){
				postRequestBuilder.setContentType(headerContentType);
			}
			anRequest = postRequestBuilder.build();
		}
		final AtomicBoolean isTimeout = new AtomicBoolean(false);
		final AtomicBoolean isResult = new AtomicBoolean(false);
		// The timer is the RequestRunnable variant: it cancels first, then suppresses the failure
		// if a result already arrived.
		if(timeout>0){
			mHandler.postDelayed(new RequestRunnable(anRequest) {
				@Override
				public void run() {
					ANError anError = new ANError();
					anError.setErrorCode(1);
					anError.setErrorBody("time out");
					isTimeout.set(true);
					if(postRequest!=null){
						postRequest.cancel(true);
						postRequest=null;
					}
					if(isResult.get()){
						return;
					}
					if(callback != null ){
						callback.callbackFaild(anError.getErrorCode(),anError.getErrorBody());
					}
				}
			}, timeout * 1000);
		}
		anRequest.getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
			
			@Override
			public void onResponse(Response okhttpResponse, String response) {
				// Header flattening is the same as in get.
				Headers headers = okhttpResponse.headers();
				Set<String> headerNames = headers.names();
				HashMap<String,Object> headerMap = new HashMap<String, Object>();
				for (String key : headerNames) {
					if(headers.values(key).size()>1){
						headerMap.put(key, headers.values(key));
					}else{
						headerMap.put(key, headers.get(key));
					}
				}
				isResult.set(true);
				if(isTimeout.get()){
					return;
				}
				if(callback != null ){
					callback.callbackSuccess(headerMap,response);
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				if(isTimeout.get()){
					return;
				}
				isResult.set(true);
				if(callback != null ){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	/**
	 * Upload has no timer and no default tag. Progress comes from the library's byte counts, and
	 * success passes a null header map with the JSON response as a string.
	 */
	public void upload(String url,Map<String, File> files,String tag,final IHttpCallback callback){
		Networking.upload(url)
				.setTag(tag)
				.addMultipartFile(files)
				.addHeaders("ACCEPT", "application/json")
				.setPriority(Priority.HIGH)
				.setExecutor(requestExecutor)
				.build()
				.setUploadProgressListener(new UploadProgressListener() {
					@Override
					public void onProgress(long bytesUploaded, long totalBytes) {
						if(callback!=null){
							callback.callProcess(bytesUploaded,totalBytes);
					}
					}
				}).getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				if(callback!=null){
					callback.callbackSuccess(null,response.toString());
					callback.callProcess(100,100);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				if(callback!=null){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	/**
	 * Creates missing parent directories, then delegates using the URL as the tag.
	 */
	public void download(String url,final String filePath ,final IHttpCallback callback){
		File saveFile = new File(filePath);
		if(!saveFile.getParentFile().exists()){
			saveFile.getParentFile().mkdirs();
		}
		download(url, saveFile, callback);
	}
	/**
	 * getParentFile is dereferenced directly, so saveFile needs a parent directory in its path.
	 */
	public void download(String url,File saveFile,final IHttpCallback callback){
		if(!saveFile.getParentFile().exists()){
			saveFile.getParentFile().mkdirs();
		}
		// The file is split into directory and name because the library's download call takes them
		// separately.
		download(url, saveFile.getParentFile().getAbsolutePath(),saveFile.getName(), url, callback);
		
	}
	/**
	 * Download has no timer. An empty tag falls back to the current time in milliseconds, as in
	 * the other methods.
	 */
	public void download(String url,final String dirSavePath,final  String saveFileName,String tag ,final IHttpCallback callback){
		if(TextUtils.isEmpty(tag)){
			tag = String.valueOf(System.currentTimeMillis());
		}
		Networking.download(url,dirSavePath, saveFileName)
		.setTag(tag)
		.setPriority(Priority.MEDIUM)
		.setPercentageThresholdForCancelling(50)
		.build()
		.setDownloadProgressListener(new DownloadProgressListener() {
			@Override
			public void onProgress(long bytesDownloaded, long totalBytes) {
				//下载进度
				if(callback!=null){
					// Progress is reported as raw byte counts.
					callback.callProcess(bytesDownloaded,totalBytes);
				}
			}
		})
		.startDownload(new DownloadListener() {
			
			@Override
			public void onDownloadComplete() {
				//回调成功
				if(callback!=null){
					// Success carries no headers or body, and unlike the text requests it sends no
					// closing callProcess(100,100).
					callback.callbackSuccess(null,null);
				}
			}
			
			@Override
			public void onError(ANError anError) {
				if(callback!=null){
					callback.callbackFaild(anError.getErrorCode(),anError.getMessage());
				}
			}
		});
	}
	public void cannelTask(String tag){
		
		// Cancels by tag, so it affects requests whose tag matches, including calls from get(url,
		// callback) where the tag is the URL itself.
		Networking.cancel(tag);
	}

	/**
	 * Carries the request into the anonymous timeout runnables in post. The run method there nulls
	 * postRequest after cancelling so the cancel is done at most once.
	 */
	abstract class RequestRunnable implements Runnable {
		ANRequest postRequest;
		public RequestRunnable(ANRequest request){
			postRequest = request;
		}
	}
}
