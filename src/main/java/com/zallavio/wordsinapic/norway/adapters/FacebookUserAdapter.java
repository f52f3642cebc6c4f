/*
 * Renders rows of a Facebook friend list, in which a user whose UserId is "-1" acts as a section
 * header that shows only its Name. Other rows download the friend's profile picture through
 * DownloadFacebookImageTask. Each of those rows then shows one of two things: the friend's level
 * if they have the app installed, or an invite button. A tap on that invite button is passed back
 * through IFacebookInviteActivity.InviteUser with the row position. The application object records
 * which friends were already invited, which decides whether the button is shown.
 */
package com.zallavio.wordsinapic.norway.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.IFacebookInviteActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.dataaccess.DownloadFacebookImageTask;
import com.zallavio.wordsinapic.norway.models.FacebookUser;

import java.util.List;

public class FacebookUserAdapter extends ArrayAdapter<FacebookUser> {
    /**
     * Layout resource id that getView inflates into a new LinearLayout wrapper whenever it cannot
     * reuse a row.
     */
    int resource;
    String response;
    Context context;
    IFacebookInviteActivity facebookInviteActivity;

    public FacebookUserAdapter(Context context, int resource, List<FacebookUser> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        // The context itself must implement IFacebookInviteActivity, or this cast throws
        // ClassCastException when the adapter is built.
        this.facebookInviteActivity = (IFacebookInviteActivity) context;
    }

    /**
     * Use this constructor when the invite handler is a different object from the context.
     */
    public FacebookUserAdapter(Context context, int resource, List<FacebookUser> items, IFacebookInviteActivity activity) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        this.facebookInviteActivity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        FacebookUser user = getItem(position);

        final LinearLayout facebookUserView;
        // New rows inflate the layout into a wrapper with attachToRoot true. Recycled rows are
        // cast back to LinearLayout, which holds because this method only ever returns
        // LinearLayouts.
        if (convertView == null) {
            facebookUserView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, facebookUserView, true);
        } else {
            facebookUserView = (LinearLayout) convertView;
        }

        RelativeLayout root = (RelativeLayout) facebookUserView.findViewById(R.id.facebookUser_rootLayout);

        TextView name = (TextView) facebookUserView.findViewById(R.id.facebookUser_name);
        ImageView opponentProfileImage = (ImageView) facebookUserView.findViewById(R.id.facebookUser_profileImage);

        final ImageView challengeOrInvite = (ImageView) facebookUserView.findViewById(R.id.facebookUser_invite);
        final TextView challengeOrInviteText = (TextView) facebookUserView.findViewById(R.id.facebookUser_inviteText);

        TextView headerTitle = (TextView) facebookUserView.findViewById(R.id.facebookUser_headerTitle);

        RelativeLayout levelContainer = (RelativeLayout) facebookUserView.findViewById(R.id.facebookUser_levelContainer);
        TextView levelText = (TextView) facebookUserView.findViewById(R.id.facebookUser_levelText);

        final RelativeLayout inviteContainer = (RelativeLayout) facebookUserView.findViewById(R.id.facebookUser_inviteContainer);

        Typeface typefaceLilitaOne = Typeface.createFromAsset(getContext().getAssets(), "fonts/LilitaOne-Regular.ttf");
        Typeface typefaceOpponent = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeueLTStd-BdCn.otf");

        // this row is the header
        if (user.UserId.equals("-1")) {
            // Rows are recycled between header and user positions, so each branch sets the
            // visibility of every part that the other branch changes.
            name.setVisibility(View.GONE);
            opponentProfileImage.setVisibility(View.GONE);
            levelContainer.setVisibility(View.GONE);
            inviteContainer.setVisibility(View.GONE);

            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.setText(user.Name);
            headerTitle.setTypeface(typefaceLilitaOne);

            root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_view_header));
        }
        else {
            root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_view_item));

            name.setVisibility(View.VISIBLE);
            opponentProfileImage.setVisibility(View.VISIBLE);
            levelContainer.setVisibility(View.VISIBLE);
            inviteContainer.setVisibility(View.VISIBLE);

            headerTitle.setVisibility(View.GONE);

            // The context must be an Activity for this cast, and the task is given the cache
            // directory. The picture URL combines the user id with the active session's access
            // token, so an active Facebook session is expected here.
            DownloadFacebookImageTask fbImageTask = new DownloadFacebookImageTask(opponentProfileImage, ((Activity) context).getCacheDir());
            fbImageTask.execute("https://graph.facebook.com/" + user.UserId + "/picture?type=square&redirect=false&access_token=" + Session.getActiveSession().getAccessToken());

            name.setText(user.Name);
            name.setTypeface(typefaceOpponent);

            if (user.Installed) {
                levelText.setTypeface(typefaceLilitaOne);
                // The user model is handed the text view and fills in the level itself.
                user.getLevel(levelText);

                levelContainer.setVisibility(View.VISIBLE);

                inviteContainer.setVisibility(View.GONE);
            }
            else {
                final WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();

                challengeOrInviteText.setTypeface(typefaceLilitaOne);

                levelContainer.setVisibility(View.GONE);

                // Friends whom the application already records as invited get no button, so it
                // stays hidden when their row is rebound after scrolling.
                if (!wordsInAPic.hasInvited(user.UserId)) {
                    inviteContainer.setVisibility(View.VISIBLE);
                }
                else {
                    inviteContainer.setVisibility(View.GONE);
                }

                challengeOrInvite.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_list_button));
                challengeOrInviteText.setText(R.string.INVITE_FACEBOOK);

                // A new listener is set on every bind, and it captures the position currently
                // bound to this view. The container is hidden right after InviteUser is called,
                // without waiting for any result.
                challengeOrInviteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        facebookInviteActivity.InviteUser(position);

                        inviteContainer.setVisibility(View.GONE);
                    }
                });
            }
        }

        return facebookUserView;
    }
}
