package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2 RequestParams: body parameters in the order added. A File value makes the
 * request multipart; null values are left out.
 */
public class RequestParams {
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public void addBodyParameter(String name, String value) {
		add(name, value);
	}

	public void addBodyParameter(String name, File file) {
		add(name, file);
	}

	private void add(String name, Object value) {
		if (value != null) {
			names.add(name);
			values.add(value);
		}
	}
}
