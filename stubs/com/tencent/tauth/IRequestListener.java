package com.tencent.tauth;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the QQ open SDK's IRequestListener: the outcome of an open API request.
 */
public interface IRequestListener {
	void onComplete(JSONObject response, Object state);

	void onIOException(IOException e, Object state);
}
