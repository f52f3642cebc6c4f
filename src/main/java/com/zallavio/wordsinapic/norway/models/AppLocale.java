/*
 * Pairs a locale display name with its code; toString yields only the name.
 */
package com.zallavio.wordsinapic.norway.models;

public class AppLocale
{
	public String Name;
	public String Code;
	
	public AppLocale(String name, String code)
	{
		Name = name;
		Code = code;
	}
	
	@Override
	public String toString()
	{
	     return Name;
	}
}
