package com.welbelia.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the engine's HTTP requests off the UI and render threads. Finished results wait in a queue;
 * processHttpResult, called once a frame, hands the next one to the engine's side, where
 * getLuaHttpResult returns it for that frame.
 */
public class GSHttpRequest {
	/**
	 * Threads are made as needed, so one slow request doesn't hold up the others.
	 */
	private static final ExecutorService _executor = Executors.newCachedThreadPool();
	private static final Queue<GSHttpResult> _finished = new ConcurrentLinkedQueue<GSHttpResult>();
	/**
	 * volatile, so a reader on another thread sees the latest hand-off.
	 */
	private static volatile GSHttpResult _luaHttpResult = null;

	public void execute(final GSHttpParams params) {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				// An IOException still yields a result: the status stays 0 and the body null.
				_finished.offer(request(params));
			}
		});
	}

	private static GSHttpResult request(GSHttpParams params) {
		GSHttpResult result = new GSHttpResult();
		result.callbackId = params.callbackId;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params.url).openConnection();
			if (params.method != null && params.method.length() > 0) {
				conn.setRequestMethod(params.method.toUpperCase());
			}
			if (params.body != null && params.body.length() > 0) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(params.body.getBytes("UTF-8"));
				out.close();
			}
			result.status = conn.getResponseCode();
			// From 400 up, the answer's body is in the error stream, which can be null.
			InputStream in = result.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				in.close();
				// Decoded as UTF-8 whatever charset the answer declares.
				result.body = bytes.toString("UTF-8");
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.w("GSHttpRequest", "Request to " + params.url + " failed: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Hands the next finished result, or none, to the engine's side.
	 */
	public static void processHttpResult() {
		// Overwrites the last hand-off, so each result is seen for one frame only; null when
		// nothing is waiting.
		_luaHttpResult = _finished.poll();
	}

	public static GSHttpResult getLuaHttpResult() {
		return _luaHttpResult;
	}
}
