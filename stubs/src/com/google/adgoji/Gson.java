// Stand-in for com.google.adgoji.Gson, a Gson under another package name that the ad code uses:
// toJson and fromJson are handed on to the served com.google.gson.Gson.
package com.google.adgoji;

public class Gson {

	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
