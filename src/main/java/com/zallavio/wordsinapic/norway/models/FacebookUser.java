/*
 * Holds a Facebook user's profile fields, install flag and game level, and orders users with the
 * app installed first, then by name. getLevel fills a TextView from the cached Level or fetches it
 * through two chained async Graph API requests. Level 0 means not yet fetched, -1 means no
 * completed level was found, and any other value is the level number.
 */
package com.zallavio.wordsinapic.norway.models;

import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUser implements Comparable<FacebookUser>
{
	public String UserId;
	public String Name;
	public String Username;
	public String Email;
	public boolean Installed;	
	public int Level;
	
	public FacebookUser()
	{
		
	}
	
	public FacebookUser(String userId, String name)
	{
		UserId = userId;
		Name = name;
	}
	
	@Override
	public int compareTo(FacebookUser another)
	{
		// Installed users come first, and users in the same group sort by Name ascending; e.g.
		// installed "Zoe" precedes uninstalled "Adam".
		return this.Installed == another.Installed ? this.Name.compareTo(another.Name) : (this.Installed == true && another.Installed == false ? -1 : 1);
	}
	
	/**
	 * Delegates to compareTo, so the order is installed-first, not by name alone.
	 */
	public class SortByName implements Comparator<FacebookUser> 
	{
		@Override
		public int compare(FacebookUser lhs, FacebookUser rhs)
		{
			return lhs.compareTo(rhs);
		}
	}
	
	public void getLevel(final TextView container)
	{
		if (Level != 0)
		{
			if (Level != -1)
			{
				container.setText(Integer.toString(Level));				
			}
			else
			{
				container.setText("?");
			}
		}
		else
		{	
			// Level stays 0 until a result arrives, so calls made meanwhile each start a new
			// request.
			container.setText("...");
			
			// The first completed-level entry holds the id of the level object, which is then fetched for its number
			Bundle params = new Bundle();
			Request levelRequest = new Request(Session.getActiveSession(), UserId + "/wordsinapic-norge:complete", params, null, new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{		
					GraphObject levels = response.getGraphObject();				
					JSONObject obj;
					
					// Any failure, including a missing key, is swallowed, leaving "..." shown and
					// Level at 0.
					try
					{
						if (levels != null && levels.getInnerJSONObject() != null)
						{							
							obj = levels.getInnerJSONObject();							
							JSONArray levelsArr = obj.getJSONArray("data");
							
							if (levelsArr.length() > 0)
							{	
								// The id is read from data[0].data.level.id of the completed-level
								// list.
								String levelId = levelsArr.getJSONObject(0).getJSONObject("data").getJSONObject("level").getString("id");
								
								Request levelInfoRequest = new Request(Session.getActiveSession(), "/" + levelId, new Bundle(), null, new Request.Callback() {
									
									@Override
									public void onCompleted(Response response)
									{
										GraphObject levelInfoObject = response.getGraphObject();				
										JSONObject obj;
										
										try
										{
											obj = levelInfoObject != null ? levelInfoObject.getInnerJSONObject() : null;

											if (obj != null && obj.has("data") && obj.getJSONObject("data").has("level"))
											{
												// The number comes from data.level of the fetched
												// level object and is cached for later calls.
												Level = obj.getJSONObject("data").getInt("level");	
												container.setText(Integer.toString(Level));
											}
										}
										catch (JSONException e)
										{
										}
									}
								});							

								Request.executeBatchAsync(levelInfoRequest);
							}
							else
							{
								// With no entries, -1 is cached so later calls show "?" without a
								// request.
								Level = -1;
								container.setText("?");
							}
						}
					}
					catch (Exception ex)
					{
					}
				}			
			});				
			
			Request.executeBatchAsync(levelRequest);
		}
	}
}
