/*
 * Fetches one URL with a single HTTP GET through Apache HttpClient. All calls share one static
 * pooled connection manager. Each call builds a fresh client on that pool with fixed timeouts,
 * retries turned off, routing through the given ProxySelector, and optional basic credentials. An
 * optional date is sent as If-Modified-Since. The response becomes an HttpResult holding a name
 * cut from the URL path, the content type, the length, the body stream and the status code; the
 * stream is returned unread and is not closed here.
 */
package octopus.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {
	/////////////////////////////////////////////////////////
	private static final PoolingHttpClientConnectionManager httpConnectionManager = new PoolingHttpClientConnectionManager();
	private static final int MAX_HTTP_CONNECTIONS = 64; 
	/**
	 * RequestConfig takes milliseconds, so this is 8 seconds to connect and 8 seconds of socket
	 * inactivity while reading.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	private static final int SOCKET_TIMEOUT = 8000;
	static {
		httpConnectionManager.setMaxTotal(MAX_HTTP_CONNECTIONS);
		// 64 connections in total and at most 16 (64/4) to any single route.
		httpConnectionManager.setDefaultMaxPerRoute(MAX_HTTP_CONNECTIONS/4);
	}
	/////////////////////////////////////////////////////////
	public static void dumpStats() {
		PoolStats stats = httpConnectionManager.getTotalStats();
		System.out.println("HttpUtilsStats:  available: " + stats.getAvailable() + ",  leased: " + stats.getLeased() + ",  pending: " + stats.getPending() + ",  max: " + stats.getMax() + ", " );
	}
	/////////////////////////////////////////////////////////
	public static class HttpResult {
		public HttpResult(String name, String mimeType, long contentLength, InputStream inputStream, int code) {
			this.name = name;
			this.mimeType = mimeType;
			this.contentLength = contentLength;
			this.inputStream = inputStream;
			this.code = code;
		}
		
		public String getName() {
			return name;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
		public long getContentLength() {
			return contentLength;
		}
		
		public InputStream getInputStream() {
			return inputStream;
		}
		
		public int getCode() {
			return code;
		}
		
		private final String name;
		private final String mimeType;
		private final InputStream inputStream;
		private final long contentLength;
		private final int code;
	}
	
	public static HttpResult getHttpResult(String url, ProxySelector proxy) throws IOException {
		// All overloads funnel into the five-argument form, passing null for whatever they omit.
		return getHttpResult(url, null, null, proxy, null);
	}
	
	public static HttpResult getHttpResult(String url, String username, String password, ProxySelector proxy) throws IOException {
		return getHttpResult(url, username, password, proxy, null);
	}
	
	public static HttpResult getHttpResult(String url, ProxySelector proxy, Date modified) throws IOException {
		return getHttpResult(url, null, null, proxy, modified);
	}
	
	public static HttpResult getHttpResult(String url, String username, String password, ProxySelector proxy, Date modified) throws IOException {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
		HttpClientBuilder builder = HttpClientBuilder.create().
				setRetryHandler(new HttpRequestRetryHandler() {
					@Override 
					public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
						// Returning false sends an IOException raised during execution straight to
						// the caller instead of repeating the request.
						return false;
					}
				}).
				setDefaultRequestConfig(config).
				setConnectionManager(httpConnectionManager).
				setRoutePlanner(new SystemDefaultRoutePlanner(proxy));
		
		// Credentials are attached only when both username and password are non-null and
		// non-empty; otherwise the request goes out with no credentials provider.
		if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
			builder.setDefaultCredentialsProvider(new BasicCredentialsProvider() {
				@Override
				public Credentials getCredentials(AuthScope authscope) {
					// The AuthScope is ignored, so the same pair is offered to any host or realm
					// that challenges.
					return new UsernamePasswordCredentials(username, password);
				}
			});
		}		
	
		HttpClient client = builder.build();
		HttpGet get = new HttpGet(url);
		if (modified != null)
			get.setHeader(HttpHeaders.IF_MODIFIED_SINCE, DateUtils.formatDate(modified));

		HttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		// With no '?' this is -1, and a '?' at index 0 is also treated as absent by the checks
		// below, so the whole URL length is used.
		int firstQuestionMark = url.indexOf('?');
		// The name ends at the query, so a slash inside the query does not count.
		int lastSlash = url.lastIndexOf('/', firstQuestionMark > 0 ? firstQuestionMark : url.length());
		// A response without a body has no entity; then the type falls back to
		// application/octet-stream, the length is 0 and the stream is null.
		Header contentType = entity == null ? null : entity.getContentType();
		long contentLength = entity == null ? 0: entity.getContentLength();
		InputStream content = entity == null ? null : entity.getContent();
		return new HttpResult(url.substring(lastSlash + 1, firstQuestionMark > 0 ? firstQuestionMark : url.length()), contentType != null ? contentType.getValue() : "application/octet-stream", contentLength, content, response.getStatusLine().getStatusCode());
	}
}
