/*
 * Shows the signed-in user's Facebook friends split into playing and non-playing groups, with a
 * coin counter in the action bar. Each resume opens the active session. Once it is open,
 * getFriends asks for any missing permissions, fetches /me/friends, sorts the entries and inserts
 * header rows before handing the list to an adapter. Tapping the counter opens a StoreControl
 * whose purchase callback refreshes the counter, and a sent invite adds one coin. onActivityResult
 * offers results to the store's billing helper first, then to the session.
 */
package com.zallavio.wordsinapic.norway.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.adapters.FacebookUserAdapter;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.controls.StoreControl;
import com.zallavio.wordsinapic.norway.models.FacebookUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsStatusActivity extends SherlockActivity implements StoreControl.StoreControlEventListener, IFacebookInviteActivity {
	/**
	 * Rows the adapter shows: friends mixed with header entries created with "-1" as first
	 * argument. It is null until the first friends response, then cleared and refilled on each
	 * one. InviteUser indexes it directly, so row positions count the headers too.
	 */
	private ArrayList<FacebookUser> facebookUsers;
	/**
	 * Set in onCreateOptionsMenu and read by updateCoins, so updateCoins must not run before the
	 * menu exists.
	 */
	private Menu menu;
	/**
	 * Set only by showStore; until then purchase results fall through handlePurchaseResponse.
	 */
	private StoreControl store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_friends_status);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Facebook Friends Status");
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_mainmenu, menu);
        
        this.menu = menu;
        // Runs after this.menu is assigned, because updateCoins looks the coins item up in it.
        updateCoins();
		
		return true;
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();

		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));

		// true lets the login UI appear. The callback runs on session state changes, and every
		// call that sees an opened session starts getFriends again, so the list is refetched on
		// each resume.
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			@Override
			public void call(Session session,  SessionState state, Exception exception) {
				if(session.isOpened()) {
					// make request to the /me API
					getFriends();
				}
			}
		});

	}

	/**
	 * Asks for missing publish permissions first, then missing read permissions, re-entering
	 * itself after each grant; only once none are missing does it fetch friends. A refused
	 * permission ends the asking, and no friends are fetched.
	 */
	private void getFriends() {
		final WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext();
		// Get the missing permissions by intersection
		List<String> requiresPublishPermissions = new ArrayList<String>();
		requiresPublishPermissions.add("publish_stream");
		requiresPublishPermissions.add("publish_actions");
		List<String> requiresReadPermissions = new ArrayList<String>();
		requiresReadPermissions.add("email");
		requiresReadPermissions.add("user_games_activity");
		requiresReadPermissions.add("friends_games_activity");
		requiresReadPermissions.add("read_stream");
		final List<String> missingPublishPermissions = wordsInAPic.getMissingPermissions(requiresPublishPermissions);
		final List<String> missingReadPermissions = wordsInAPic.getMissingPermissions(requiresReadPermissions);

		// Request App permissions
		if(missingPublishPermissions.size() > 0) {
			// We need some permissions...
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingPublishPermissions);
			npr.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (wordsInAPic.getMissingPermissions(missingPublishPermissions).isEmpty())
						getFriends();
				}
			});
			// Each call makes only one request, publish before read: a user missing both is asked
			// twice, and the read request starts from the callback's re-entry.
			Session.getActiveSession().requestNewPublishPermissions(npr);
		}
		else if(missingReadPermissions.size() > 0) {
			// We need some permissions...
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingReadPermissions);
			npr.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (wordsInAPic.getMissingPermissions(missingReadPermissions).isEmpty())
						getFriends();
				}
			});
			Session.getActiveSession().requestNewReadPermissions(npr);
		}
		else {
			// We have permissions!
			wordsInAPic.setFacebookConnected(); // Set the facebook connected status of user
			// Reports the level below the current one: at level 3 it posts level 2, and at level 1
			// nothing is posted.
			if(wordsInAPic.getLevel() > 1) {
				wordsInAPic.postLevelComplete(wordsInAPic.getLevel() - 1, this);
			}
			Bundle params = new Bundle();
			// Limits each friend entry to the three keys the parser below reads.
			params.putString("fields", "installed,name,id");
			Request friendsRequest = new Request( Session.getActiveSession(), "/me/friends",
					params, null, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {

					// Null when the request failed. fbUsers then stays null, the list is cleared
					// to empty, and refreshListView still runs.
					GraphObject friends = response.getGraphObject();
					FacebookUser[] fbUsers = null;
					if(friends != null ) {
						try {
							if(friends.getInnerJSONObject() != null) {
							// getJSONArray throws when "data" is absent; the outer catch then
							// leaves fbUsers null.
							JSONArray friendsArr = friends.getInnerJSONObject().getJSONArray("data");
							if(friendsArr != null) {
								// Entries whose name or id fails to parse are left out: the array
								// is cut to the entries that were read.
								fbUsers = new FacebookUser[friendsArr.length()];
								// Counts the friends parsed so far and marks the next free slot:
								// with five entries and the second lacking "name", read ends at 4
								// and copyOf keeps four users with no null gaps.
								int read = 0;
								for(int i=0; i < friendsArr.length(); i++) {
									try {
										JSONObject u = friendsArr.getJSONObject(i);
										FacebookUser fbUser = new FacebookUser();
										fbUser.Name = u.getString("name");
										fbUser.UserId = u.getString("id");
										// A missing "installed" key counts as not playing; a value
										// getBoolean cannot read throws and drops the entry.
										if(u.has("installed"))
											fbUser.Installed = u.getBoolean("installed");
										else
											fbUser.Installed = false;
										fbUsers[read++] = fbUser;
									}
									catch (JSONException e) { 
										//ignore exception from missing user
									}
								}
								fbUsers = Arrays.copyOf(fbUsers, read);
							}
							}
						}
						catch (JSONException e) { 
						}
					}

					// Sort the facebookUser on installed true / false
					Comparator<FacebookUser> friendComparator = new Comparator<FacebookUser>() {
						// The order comes entirely from FacebookUser.compareTo. The loop below
						// adds a divider at each change of Installed, so the grouping it shows
						// depends on this order keeping equal values together.
						public int compare(FacebookUser lhs, FacebookUser rhs) {
							return lhs.compareTo(rhs);
						}
					};

					// Sort array of facebook users installed order
					if(fbUsers != null)
						Arrays.sort(fbUsers, friendComparator);

					// Set Facebook Games lists
					if(facebookUsers == null) 
						facebookUsers = new ArrayList<FacebookUser>();
					else 
						facebookUsers.clear();

					// Sort the list into installed followed by non installed friends
					if(fbUsers != null) {
						// Iterate the array
						boolean prevInstalled = true; // Set next false user to add a title string
						// Trace for sorted [A installed, B installed, C not]: Playing header, A,
						// B, NonPlaying header, C. prevInstalled starts true, so if the first
						// friend is not installed, the NonPlaying header directly follows the
						// Playing one. With no friends, no header is added.
						for (FacebookUser fbU : fbUsers) {
							// Add the header first
							if(facebookUsers.size() == 0) {
								// First in the list so add the playing friends header
								facebookUsers.add(new FacebookUser("-1", getResources().getString(R.string.FACEBOOK_FRIENDS_PLAYING))); 
							}

							// We have a different installed status so add a NonPlaying FacebookUser as divider
							if(prevInstalled != fbU.Installed) {
								facebookUsers.add(new FacebookUser("-1", getResources().getString(R.string.FACEBOOK_FRIENDS_NON_PLAYING))); 
							}

							// Add the FacebookFriend to the list in order
							facebookUsers.add(fbU);

							prevInstalled = fbU.Installed; // Update the previous for next iteration through
						}
					}

					// Update the UI
					refreshListView();
				}

			});
			// Runs the request off the UI thread and returns at once; the list fills in when
			// onCompleted runs.
			Request.executeBatchAsync(friendsRequest);

		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

	/**
	 * Builds a new adapter over facebookUsers on each call, replacing the one the list had.
	 */
	private void refreshListView() {
		ListView listView = (ListView)findViewById(R.id.facebookFriends_listView);
		FacebookUserAdapter facebookUserAdapter = new FacebookUserAdapter(this, R.layout.facebook_user_item, facebookUsers);
		listView.setAdapter(facebookUserAdapter);
		facebookUserAdapter.notifyDataSetChanged();
	}
	
	private void updateCoins() {
        WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext();
		// Coins
        MenuItem menuItemCoins = menu.findItem(R.id.coins_menu_item);
        TextView tv = (TextView) menuItemCoins.getActionView().findViewById(R.id.coins_menu_item_text);
        // Concatenation makes a String; passing the int would make setText treat it as a resource
        // id.
        tv.setText("" + wordsInAPic.getCoins());
        menuItemCoins.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showStore();
            }
        });
	}
	
	private void showStore() {
		// Each tap builds a new StoreControl and replaces the field, so purchase results go to the
		// helper of the latest store.
		store = new StoreControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
        store.setEventListener(this);
        store.showDialog();
	}
	
	@Override
	public void coinsPurchased() {
		// Wait 1 second before updating display; the UI thread goes on meanwhile.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				updateCoins();
			}
			
		}, 1000L);
	}
	
	/**
	 * A cancelled purchase leaves nothing to refresh.
	 */
	@Override
	public void coinPurchaseCancelled() { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the billing helper claims stop here and reach neither the superclass nor the
		// session. All others go to both, and the session uses them to finish the login and
		// permission flows started earlier.
		if(handlePurchaseResponse(requestCode, resultCode, data) == true)
			return; // All done any further activities must be called from the coins purchased event or coin purchase cancelled event;
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
		// With no store opened yet, or no helper, no result is claimed here.
		if(store != null && store.mHelper != null) {
			return store.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	@Override
	public void InviteUser(int row) {
		// row indexes facebookUsers with its header rows counted, so it must lie in 0 to size-1,
		// and the list must already be loaded.
		final FacebookUser u = facebookUsers.get(row);
		if(u != null) {
			final WordsInAPic wordInAPic = (WordsInAPic)getApplicationContext();
			Bundle params = new Bundle();
			params.putString("message", getResources().getString(R.string.FACEBOOK_INVITE_TEXT));
			// Preselects this one friend as the request's recipient.
			params.putString("to", u.UserId);
			WebDialog requestsDialog = (
					new WebDialog.RequestsDialogBuilder(this,
					Session.getActiveSession(),
					params))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								if (error instanceof FacebookOperationCanceledException) {
									Toast.makeText(getApplicationContext(), 
											"Invite cancelled", 
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(), 
											"Network error", 
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// A request id means the invite was sent; without one, the dialog
								// closed unsent and is treated as cancelled.
								final String requestId = values.getString("request");
								if (requestId != null) {
									wordInAPic.setInvited(u.UserId);
									// Each sent invite earns one coin, which updateCoins shows at
									// once.
									wordInAPic.increaseCoins(1);
									updateCoins();
								} else {
									Toast.makeText(getApplicationContext(), 
											"Invite cancelled", 
											Toast.LENGTH_SHORT).show();
								}
							}   
						}

					})
					.build();
			requestsDialog.show();
		}
	}
}
