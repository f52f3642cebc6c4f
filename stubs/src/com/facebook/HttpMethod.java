// Stand-in for the Facebook SDK 3 enum com.facebook.HttpMethod (the HTTP method of a Graph Request).
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
