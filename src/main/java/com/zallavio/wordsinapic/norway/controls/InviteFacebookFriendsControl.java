/*
 * Shows a modal overlay that asks the player to invite a set number of Facebook friends who do not
 * have the app, and rewards coins once that many invites are sent. showDialog builds the views
 * inside the given root and then calls loadFriends. That either opens a Facebook session directly
 * or first shows a connect button. Once the session is open, postFb requests missing publish and
 * read permissions one group at a time. After that it loads friends into the list. Each sent
 * invite raises invitedFriends and updates the prompt text, and the close button records the
 * outcome before fading the overlay out.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zallavio.wordsinapic.norway.activities.IFacebookInviteActivity;
import com.zallavio.wordsinapic.norway.adapters.FacebookUserAdapter;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.models.FacebookUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFacebookFriendsControl implements IFacebookInviteActivity {
	/**
	 * Receives a callback when the invite target is reached, after the coin reward has been added.
	 */
	public interface InviteFacebookFriendsControlEventListener {
		void inviteCompleted();
	}
	
	/**
	 * Target number of sent invites. The prompt text, the close-button outcome and the reward
	 * check all compare against it.
	 */
	private int friendsToInvite = 10;
	private Context context;
	private RelativeLayout root;
	private RelativeLayout overlay;
	private RelativeLayout purchaseView;
	private TextView textViewInviteFriendsText;
	private ListView listView;
	/**
	 * Friends whose "installed" flag is false. Rows of the list view index into it, and it stays
	 * null until the first friends response arrives.
	 */
	private ArrayList<FacebookUser> facebookUsers;
	private Button connectButton;
	/**
	 * Counts only invites that came back with a request id. It is never reset, so it keeps
	 * counting across repeated showDialog calls on the same instance.
	 */
	private int invitedFriends;
	private InviteFacebookFriendsControlEventListener eventListener;

	public InviteFacebookFriendsControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}
	
	public void setEventListener(InviteFacebookFriendsControlEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	public void showDialog() {
		// Reports a screen view to analytics each time the dialog opens.
		EasyTracker.getTracker().sendView("Invite Facebook Friends");

		Typeface typefaceHeader = Typeface.createFromAsset(
				context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		final WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
		// Marks the invite as seen as soon as it is shown, before the player connects or invites
		// anyone.
		wordsInAPic.setFacebookInviteSeen();
		
		overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		// A clickable overlay takes the touches, so views underneath cannot be pressed while it is
		// up.
		overlay.setClickable(true);
		// The 0xbb alpha gives a partly see-through black backdrop.
		overlay.setBackgroundColor(0xbb000000);
		
		// The cast truncates the density, so a scaledDensity of 1.5 gives 1 and the 10-unit
		// padding becomes 10 pixels.
		int dip = (int)context.getResources().getDisplayMetrics().scaledDensity;
		
		overlay.setPadding(10 * dip, 55 * dip, 10 * dip, 55 * dip);

		purchaseView = new RelativeLayout(context);
		purchaseView.setBackgroundColor(0xffdcdcdc);
		purchaseView.setPadding(10 * dip, 10 * dip, 10 * dip, 10 * dip);
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);

		TextView textViewInviteFriendsTitle = new TextView(context);
		textViewInviteFriendsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textViewInviteFriendsTitle.setText(context.getResources().getString(
				R.string.INVITE_FRIENDS_PUFF_TITLE));
		textViewInviteFriendsTitle.setTextColor(0xff5d6a96);
		textViewInviteFriendsTitle.setTypeface(typefaceHeader);
		// Fixed ids 1001 to 1005 let the RelativeLayout rules below place views relative to each
		// other.
		textViewInviteFriendsTitle.setId(1001);
		textViewInviteFriendsTitle.setShadowLayer(1, 1, 1, Color.BLACK);

		purchaseView.addView(textViewInviteFriendsTitle);

		RelativeLayout.LayoutParams textViewInviteFriendsTitleLP = (RelativeLayout.LayoutParams) textViewInviteFriendsTitle
				.getLayoutParams();
		textViewInviteFriendsTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewInviteFriendsTitle.setLayoutParams(textViewInviteFriendsTitleLP);

		RelativeLayout textViewInviteFriendsTitleLine = new RelativeLayout(context);
		textViewInviteFriendsTitleLine.setBackgroundColor(0xff5d6a96);
		textViewInviteFriendsTitleLine.setId(1002);
		RelativeLayout.LayoutParams textViewInviteFriendsTitleLineLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2);
		textViewInviteFriendsTitleLineLP.addRule(RelativeLayout.BELOW, 1001);
		textViewInviteFriendsTitleLine
				.setLayoutParams(textViewInviteFriendsTitleLineLP);

		purchaseView.addView(textViewInviteFriendsTitleLine);

		textViewInviteFriendsText = new TextView(context);
		// Fills the format argument of the prompt string with the target count, 10 by default.
		textViewInviteFriendsText.setText(String.format(context.getResources().getString(
				R.string.INVITE_FRIENDS_PUFF_TEXT), friendsToInvite));
		textViewInviteFriendsText.setId(1003);
		textViewInviteFriendsText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewInviteFriendsText.setShadowLayer(1, 1, 1, Color.WHITE);
		textViewInviteFriendsText.setTextColor(Color.BLACK);

		purchaseView.addView(textViewInviteFriendsText);

		RelativeLayout.LayoutParams textViewInviteFriendsTextLP = (RelativeLayout.LayoutParams) textViewInviteFriendsText
				.getLayoutParams();
		textViewInviteFriendsTextLP.addRule(RelativeLayout.BELOW, 1002);
		textViewInviteFriendsTextLP.topMargin = 5;
		textViewInviteFriendsTextLP.bottomMargin = 5;
		textViewInviteFriendsText.setLayoutParams(textViewInviteFriendsTextLP);

		Button closeButton = new Button(context);
		closeButton.setId(1005);
		closeButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.orange_small));
		closeButton.setTypeface(typefaceHeader);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeButton.setText(context.getResources().getString(
				R.string.INVITE_FRIENDS_PUFF_SKIP));
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeButtonClicked();

			}
		});
		purchaseView.addView(closeButton);

		RelativeLayout.LayoutParams closeButtonLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeButtonLP.setMargins(0, 5, 0, 0);
		closeButton.setLayoutParams(closeButtonLP);
		
		listView = new ListView(context);
		listView.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.list_view_rounded_black));
		
		listView.setId(1004);
		RelativeLayout.LayoutParams listViewLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The list fills the space between the prompt text (1003) and the close button (1005).
		listViewLP.addRule(RelativeLayout.BELOW, 1003);
		listViewLP.addRule(RelativeLayout.ABOVE, 1005);
		listView.setLayoutParams(listViewLP);
		
		
		purchaseView.addView(listView);

		overlay.addView(purchaseView);

		root.addView(overlay);

		AlphaAnimation anim = new AlphaAnimation(0, 1.0f);
		anim.setDuration(500);
		// Fill-after keeps the overlay fully opaque once the fade-in ends.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
		
		// Runs last because loadFriends adds to purchaseView and hides listView, which must
		// already exist.
		loadFriends();
	}

	/**
	 * Fades the overlay out over 500 ms and removes it from root only once the animation ends, so
	 * the fade stays visible.
	 */
	private void removeOverlay() {
		AlphaAnimation anim = new AlphaAnimation(1, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				root.removeView(overlay);

			}
		});
		overlay.startAnimation(anim);
	}
	

	/**
	 * Reaching the target counts as completed, and anything fewer counts as cancelled. With the
	 * default of 10, closing after 9 sent invites records a cancel.
	 */
	private void closeButtonClicked() {
		WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
		if (invitedFriends < friendsToInvite) {
			wordsInAPic.setFacebookInviteCancelled();
		} else {
			wordsInAPic.setFacebookInviteCompleted();
		}
		removeOverlay();
	}
	
	@SuppressWarnings("deprecation")
	private void loadFriends() {
		WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
		// An already connected player skips the connect button. Otherwise the button is centred in
		// the panel and the list stays hidden until postFb finishes its permission steps.
		if (wordsInAPic.isFacebookConnected()) {
			loginFb();
		} else {
			Typeface typeface = Typeface.createFromAsset(
					context.getAssets(), "fonts/LilitaOne-Regular.ttf");
			connectButton = new Button(context);
			connectButton.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.green_medium));
			connectButton.setTypeface(typeface);
			connectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			connectButton.setTextColor(Color.WHITE);
			connectButton.setMaxLines(2);
			connectButton.setShadowLayer(1, 1, 1, Color.BLACK);
			connectButton.setText(context.getResources().getString(
					R.string.INVITE_FRIENDS_PUFF_CONNECT));
			connectButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loginFb();
				}
			});
			purchaseView.addView(connectButton);
			
			listView.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams connectButtonLP = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			connectButtonLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			connectButton.setLayoutParams(connectButtonLP);
		}
	}

	/**
	 * The session is opened with the login UI allowed. postFb runs only from the callback, and
	 * only when the session reports it is open.
	 */
	private void loginFb() {
		Session.openActiveSession((Activity)context, 
				true, new Session.StatusCallback() 
				{
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							postFb();
						} 
					}
				});
	}
	
	/**
	 * Asks for missing publish permissions first, then read permissions, calling itself again
	 * after each grant, and loads friends only when none are missing. A refused permission ends
	 * the asking.
	 */
	private void postFb() {
		final WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
		
        List<String> requiresPublishPermissions = new ArrayList<String>();
        requiresPublishPermissions.add("publish_stream");
        requiresPublishPermissions.add("publish_actions");

        List<String> requiresReadPermissions = new ArrayList<String>();
        requiresReadPermissions.add("email");
        requiresReadPermissions.add("user_games_activity");
        requiresReadPermissions.add("friends_games_activity");
        requiresReadPermissions.add("read_stream");

        List<String> missingPublishPermissions = wordsInAPic.getMissingPermissions(requiresPublishPermissions);
    	List<String> missingReadPermissions = wordsInAPic.getMissingPermissions(requiresReadPermissions);
    	
		// The callback runs postFb again only once the asked permissions are granted, so a refused
		// permission is not asked for again.
		if (missingPublishPermissions.size() > 0) {
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest((Activity)context, missingPublishPermissions);
			npr.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (wordsInAPic.getMissingPermissions(missingPublishPermissions).isEmpty()) {
						postFb();
					}
				}
			});
			Session.getActiveSession().requestNewPublishPermissions(npr);
		} else if (missingReadPermissions.size() > 0) {
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest((Activity)context, missingReadPermissions);
			npr.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (wordsInAPic.getMissingPermissions(missingReadPermissions).isEmpty()) {
						postFb();
					}
				}
			});
			Session.getActiveSession().requestNewPublishPermissions(npr);
		} else {
			
			// Swaps the connect button back out for the list once every permission is present.
			purchaseView.removeView(connectButton);
			listView.setVisibility(View.VISIBLE);
			
			wordsInAPic.setFacebookConnected();
			// Posts completion of the previous level only when there is one, so level 5 posts
			// level 4 and level 1 posts nothing.
			if (wordsInAPic.getLevel() > 1) {
				wordsInAPic.postLevelComplete(wordsInAPic.getLevel() - 1, context);
			}
			// The user sync runs on its own thread with an empty completion listener, so nothing
			// here waits for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					wordsInAPic.syncZallavioDBUser(context, new WordsInAPic.ZallavioDBSyncCompletedListener() {
						@Override
						public void syncCompleted() {
						}
					});
				}
			}).start();
			// Fetch friends with their install status; only those without the app are listed.
			Bundle params = new Bundle();
			// Only the install flag, name and id are requested for each friend.
			params.putString("fields", "installed,name,id");

			Request friendsRequest = new Request(Session.getActiveSession(), 
					"/me/friends", params, null, 
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								// A failed request gives no graph object. fbUsers then stays null,
								// and the list is refreshed with an empty friend list.
								GraphObject graphObject = response.getGraphObject();
								FacebookUser[] fbUsers = null;
								if (graphObject != null) {
									try {
										if (graphObject.getInnerJSONObject() != null) {
											JSONArray jsonArray = graphObject.getInnerJSONObject().getJSONArray("data");
											if (jsonArray != null) {
												// Entries that fail to parse are left out: the
												// array is cut to the entries that were read.
												fbUsers = new FacebookUser[jsonArray.length()];
												int read = 0;
												for (int i = 0; i < jsonArray.length(); i++) {
													try {
														JSONObject u = jsonArray.getJSONObject(i);
														FacebookUser fbUser = new FacebookUser();
														fbUser.Name = u.getString("name");
														fbUser.UserId = u.getString("id");
														// A friend without the "installed" field is treated
														// as not having the app and is therefore listed.
														if (u.has("installed")) {
															fbUser.Installed = u.getBoolean("installed");
														} else {
															fbUser.Installed = false;
														}
														fbUsers[read++] = fbUser;
													} catch (JSONException e) {
													
													}
												}
												fbUsers = Arrays.copyOf(fbUsers, read);
											}
										} 
									} catch (JSONException e) {
	
									}
								}

								Comparator<FacebookUser> friendComparator = new Comparator<FacebookUser>() {
									
									@Override
									public int compare(FacebookUser lhs, FacebookUser rhs) {
										return lhs.compareTo(rhs);
									}
								};
								
								if (fbUsers != null) {									
									// Sorting goes through FacebookUser.compareTo.
									Arrays.sort(fbUsers, friendComparator);
								}

								// The same list object is cleared and refilled on later responses
								// rather than replaced.
								if (facebookUsers == null) {
									facebookUsers = new ArrayList<FacebookUser>();
								} else {
									facebookUsers.clear();
								}

								if (fbUsers != null) {
									for (FacebookUser fbU : fbUsers) {
										if (!fbU.Installed) {
											facebookUsers.add(fbU);
										}
									}
								}
								refreshListView();
							}
						}
				);

			// Runs the request in the background. The callback above fills the list when the
			// response arrives.
			Request.executeBatchAsync(friendsRequest);
		}
	}
	
	/**
	 * Builds a new adapter over facebookUsers on each refresh and hands it this control as its
	 * IFacebookInviteActivity.
	 */
	private void refreshListView() {
		final FacebookUserAdapter facebookUserAdapter = new FacebookUserAdapter(
				context, R.layout.facebook_user_item, facebookUsers, this);
		
		listView.setAdapter(facebookUserAdapter);
		facebookUserAdapter.notifyDataSetChanged();

	}
	@Override
	public void InviteUser(int row) {
	   // The row index points into facebookUsers, so it must lie within the size of that list.
	   final FacebookUser u = facebookUsers.get(row);
	   if (u != null) {
			final WordsInAPic wordInAPic = (WordsInAPic) context.getApplicationContext();
			
			Bundle params = new Bundle();
		    params.putString("message", context.getResources().getString(R.string.FACEBOOK_INVITE_TEXT));
		    // Each dialog addresses one friend, the user id of the chosen row.
		    params.putString("to", u.UserId);
		    
		    WebDialog requestsDialog = (
		        new WebDialog.RequestsDialogBuilder(context,
		        		Session.getActiveSession(),
		             params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		                @Override
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                    if (error != null) {
		                        // A cancelled dialog and any other Facebook error each give a
		                        // short toast, and the count is left unchanged.
		                        if (error instanceof FacebookOperationCanceledException) {
		                        	Toast.makeText(context.getApplicationContext(), 
		                                "Invite cancelled", 
		                                Toast.LENGTH_SHORT).show();
		                        } else {
		                        	Toast.makeText(context.getApplicationContext(), 
		                                "Network error", 
		                                Toast.LENGTH_SHORT).show();
		                        }
		                    } else {
		                        // A closed dialog without an error but with no request id is
		                        // treated as a cancel.
		                        final String requestId = values.getString("request");
		                        if (requestId != null) {
		                        	// Only a sent invite, one with a request id, counts toward the target.
		                        	invitedFriends ++;
		                        	// With a target of 10, counts 1 to 8 show how many invites
		                        	// remain. From the 9th on, the last-invite text is shown.
		                        	if (invitedFriends < (friendsToInvite - 1)) {
		                        		textViewInviteFriendsText.setText(String.format(context.getResources().getString(R.string.INVITE_FRIENDS_PUFF_TEXT_MORE),
		                        				(friendsToInvite - invitedFriends)));
		                        	} else {
		                        		textViewInviteFriendsText.setText(context.getResources().getString(R.string.INVITE_FRIENDS_PUFF_TEXT_MORE_LAST));
		                        	}
		                        	// Stores the invited friend's id in the application object.
		                        	wordInAPic.setInvited(u.UserId);
		                        	// The equality test fires the reward once, exactly when the
		                        	// count reaches the target. Later invites push the count past
		                        	// it and do not fire again.
		                        	if (invitedFriends == friendsToInvite) {
		                        		inviteCompleted();
		                        	}
		                        } else {
		                            Toast.makeText(context.getApplicationContext(), 
		                                "Invite cancelled", 
		                                Toast.LENGTH_SHORT).show();
		                        }
		                    }   
		                }
		            }).build();
		    requestsDialog.show();
	   }
		
	}

	/**
	 * Shows the done text, adds 100 coins, and then notifies the listener if one is set.
	 */
	private void inviteCompleted() {
		textViewInviteFriendsText.setText(context.getResources().getString(R.string.INVITE_FRIENDS_PUFF_TEXT_DONE));
		WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
		wordsInAPic.increaseCoins(100);
		if (eventListener != null) {
			eventListener.inviteCompleted();
		}
	}
}
