package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Stand-in for xUtils 2 HttpHandler: one request run on a worker thread (HttpURLConnection, redirects
 * followed). Every callback is posted to the main thread; after cancel() only onCancelled comes.
 */
public class HttpHandler<T> implements Runnable {
	private static final String UTF8 = "UTF-8";
	/** Least time between two onLoading calls, in ms. */
	private static final long RATE = 1000;
	private static Handler sMain;

	private final HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final RequestCallBack<T> callBack;
	private final int timeout;
	private final File target;
	private final boolean autoResume;
	private volatile boolean cancelled;
	private volatile HttpURLConnection conn;

	/**
	 * @param target file to download into, or null for a request whose result is the body text
	 */
	public HttpHandler(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack,
			int timeout, String target, boolean autoResume) {
		this.method = method;
		this.url = url;
		this.params = params == null ? new RequestParams() : params;
		this.callBack = callBack;
		this.timeout = timeout;
		this.target = target == null ? null : new File(target);
		this.autoResume = autoResume;
	}

	/** Stops the request; the callback then gets onCancelled and nothing else. */
	public void cancel() {
		if (cancelled) {
			return;
		}
		cancelled = true;
		HttpURLConnection c = conn;
		if (c != null) {
			c.disconnect();
		}
		if (callBack != null) {
			main().post(new Runnable() {
				@Override
				public void run() {
					callBack.onCancelled();
				}
			});
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		deliver(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		try {
			final T result = (T) execute();
			if (result != null) {
				deliver(new Runnable() {
					@Override
					public void run() {
						callBack.onSuccess(new ResponseInfo<T>(result));
					}
				});
			}
		} catch (HttpException e) {
			fail(e, e.getMessage());
		} catch (Exception e) {
			fail(new HttpException(e), e.getMessage());
		} finally {
			HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Runs the request on the calling thread.
	 * @return the body text (read as UTF-8), the downloaded file, or null when cancelled
	 */
	public Object execute() throws IOException, HttpException {
		if (target != null) {
			return download();
		}
		boolean multipart = params.values.stream().anyMatch(v -> v instanceof File);
		String query = multipart ? "" : formEncode();
		String u = url;
		if (method == HttpMethod.GET && query.length() > 0) {
			u += (u.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection c = open(u);
		if (method == HttpMethod.POST) {
			String boundary = "----xutils" + System.nanoTime();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(multipart ? multipartBody(boundary) : query.getBytes(UTF8));
			out.close();
		}
		check(c);
		InputStream in = c.getInputStream();
		// The body is read in one go with no onLoading calls, while xUtils 2 also reports progress
		// for text responses and uploads.
		byte[] body = in.readAllBytes();
		in.close();
		return cancelled ? null : new String(body, UTF8);
	}

	/** Downloads to the target; with autoResume an existing part is continued (Range). */
	private File download() throws IOException, HttpException {
		long have = autoResume && target.isFile() ? target.length() : 0;
		HttpURLConnection c = open(url);
		if (have > 0) {
			c.setRequestProperty("Range", "bytes=" + have + "-");
		}
		check(c);
		if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			have = 0;
		}
		long length = c.getContentLengthLong();
		long total = length < 0 ? -1 : have + length;
		File dir = target.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		long current = have;
		InputStream in = c.getInputStream();
		OutputStream out = new FileOutputStream(target, have > 0);
		try {
			progress(total, current);
			long last = System.currentTimeMillis();
			byte[] buf = new byte[8192];
			int n;
			while (!cancelled && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				current += n;
				// The interval is fixed here, whereas xUtils 2 takes it from the callback's
				// getRate, which setRate can change.
				if (System.currentTimeMillis() - last >= RATE) {
					last = System.currentTimeMillis();
					progress(total, current);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		if (cancelled) {
			return null;
		}
		progress(total, current);
		return target;
	}

	/**
	 * Each request is tried once here; xUtils 2 retries a failed request, three times by default.
	 */
	private HttpURLConnection open(String u) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setInstanceFollowRedirects(true);
		c.setRequestMethod(method.name());
		conn = c;
		if (cancelled) {
			throw new IOException("cancelled");
		}
		return c;
	}

	/** Status 300 and above (after redirects) fails with the reason phrase. */
	private static void check(HttpURLConnection c) throws IOException, HttpException {
		int code = c.getResponseCode();
		if (code == 416) {
			throw new HttpException(code, "maybe the file has downloaded completely");
		}
		if (code >= 300) {
			throw new HttpException(code, c.getResponseMessage());
		}
	}

	private String formEncode() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.names.size(); i++) {
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(params.names.get(i), UTF8)).append('=')
					.append(URLEncoder.encode(String.valueOf(params.values.get(i)), UTF8));
		}
		return sb.toString();
	}

	private byte[] multipartBody(String boundary) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < params.names.size(); i++) {
			Object v = params.values.get(i);
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params.names.get(i) + "\"";
			if (v instanceof File) {
				bos.write((head + "; filename=\"" + ((File) v).getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
				Files.copy(((File) v).toPath(), bos);
			} else {
				bos.write((head + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + v).getBytes(UTF8));
			}
			bos.write("\r\n".getBytes(UTF8));
		}
		bos.write(("--" + boundary + "--\r\n").getBytes(UTF8));
		return bos.toByteArray();
	}

	private void progress(final long total, final long current) {
		if (total > 0) {
			deliver(new Runnable() {
				@Override
				public void run() {
					callBack.onLoading(total, current, false);
				}
			});
		}
	}

	private void fail(final HttpException e, final String msg) {
		deliver(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(e, msg);
			}
		});
	}

	/** Posts a callback call to the main thread, dropped if cancelled by then. */
	private void deliver(final Runnable r) {
		if (callBack == null) {
			return;
		}
		main().post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					r.run();
				}
			}
		});
	}

	private static synchronized Handler main() {
		if (sMain == null) {
			sMain = new Handler(Looper.getMainLooper());
		}
		return sMain;
	}
}
