package com.obmedor.adtutu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET requests whose replies go to a ResponseHandler.
 */
public class HTTPRequestHelper<T> {
	
	// Plain http only: Android's framework holds older copies of the hostname verifiers that
	// httpclient's SSL socket factory needs, so the default client can't be built there.
	private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES = RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
	
	/**
	 * May be null; performGet then reads and discards the reply and returns null.
	 */
	private final ResponseHandler<T> responseHandler;
	
	public HTTPRequestHelper(ResponseHandler<T> responseHandler) {
		this.responseHandler = responseHandler;
	}
	
	/**
	 * What the response handler makes of the reply; null without a handler or when the request
	 * fails. user and pass, where given, are sent as basic credentials.
	 */
	public T performGet(String url, String user, String pass, Map<String, String> additionalHeaders) {
		final HttpGet get = new HttpGet(url);
		if (user != null) {
			// NO_WRAP keeps line breaks out of the header value. For user "a" and pass "b" the
			// header is "Basic YTpi"; a null pass is sent as the text "null".
			get.setHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}
		if (additionalHeaders != null) {
			for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
				// setHeader replaces an earlier header of the same name, so an "Authorization"
				// entry here overrides the basic credentials.
				get.setHeader(header.getKey(), header.getValue());
			}
		}
		// Each call builds its own client and connection manager. Closing the client at the end of
		// the block releases its connection, including when execute throws.
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES)).build()) {
			// The handler's result is returned as is. An IOException from the handler,
			// ClientProtocolException included, ends in the catch below and gives null.
			if (responseHandler != null) return client.execute(get, responseHandler);
			try (CloseableHttpResponse response = client.execute(get)) {
				// The unread body is consumed so the connection can be released.
				EntityUtils.consume(response.getEntity());
			}
		} catch (IOException e) {
		}
		// Reached without a handler and after any IOException.
		return null;
	}
	
	/**
	 * Reads the reply as text and sends it to handler under "RESPONSE".
	 */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws IOException {
				// The body is always decoded as UTF-8, whatever charset the reply names.
				final String result = inputStreamToString(response.getEntity().getContent());
				final Message message = handler.obtainMessage();
				final Bundle bundle = new Bundle();
				bundle.putString("RESPONSE", result);
				message.setData(bundle);
				// The message runs on the handler's thread, not on the thread that called
				// performGet.
				handler.sendMessage(message);
				return result;
			}
		};
	}
	
	public static ResponseHandler<Bitmap> getResponseHandlerInstanceEx() {
		return new ResponseHandler<Bitmap>() {
			@Override
			public Bitmap handleResponse(HttpResponse response) throws IOException {
				// decodeStream gives null when the body is not an image, and performGet then
				// returns null.
				return BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		};
	}
	
	/**
	 * Reads to the end of the stream and closes it even when a read fails. Malformed UTF-8 becomes
	 * replacement characters rather than an error.
	 */
	public static String inputStreamToString(InputStream stream) throws IOException {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			stream.close();
		}
	}
	
}
