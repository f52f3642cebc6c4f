package com.zallavio.qiiwidb.net;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * One form post for HttpPostTask: the address and its form fields.
 */
public class PostURL {
	/**
	 * Plain public fields with no checks: the caller fills both before handing it over.
	 */
	public String Url;
	public List<NameValuePair> Params;
}
