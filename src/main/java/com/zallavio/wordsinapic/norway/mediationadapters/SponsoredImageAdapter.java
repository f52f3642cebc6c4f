/*
 * Turns a mediation interstitial slot into a sponsored word puzzle that is played over the current
 * activity. requestInterstitialAd builds a dimmed overlay and downloads a JSON description of the
 * puzzle. onTaskComplete stores its texts, words and URLs in fields and reports success or failure
 * to the mediation listener. showInterstitial then asks the user whether to play, and accepting
 * fades the overlay in and builds the board in loadGame and loadLevel. LetterTarget drops call
 * back into checkCorrect, and solving all three words awards coins and shows a completion dialog.
 * adCompleted sends the elapsed time and outcome to the server and fades the overlay away.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.controls.EnlargeImageControl;
import com.zallavio.wordsinapic.norway.controls.SponsoredImageCompleteControl;
import com.zallavio.wordsinapic.norway.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.norway.dataaccess.JsonDownloadTask;
import com.zallavio.wordsinapic.norway.drag.DragController;
import com.zallavio.wordsinapic.norway.drag.DragLayer;
import com.zallavio.wordsinapic.norway.drag.LetterTarget;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the mediation interstitial, the listener for its own JSON download, the listener that
 * LetterTarget drops report to through checkCorrect, and the touch handler of every letter button.
 * All game state lives in instance fields shared by these callbacks.
 */
public class SponsoredImageAdapter implements CustomEventInterstitial, AsyncTaskCompleteListener<String>, LetterTarget.LetterTargetListener, View.OnTouchListener {
    private CustomEventInterstitialListener interstitialListener;
    private String TAG = "Words in a Pic";
    
    /**
     * layout is the activity's own root view, and overlay is the full-screen container that holds
     * the game and is added to and removed from layout.
     */
    private RelativeLayout layout;
    private RelativeLayout overlay;
    Activity activity;
    private WordsInAPic wordsInAPic;
    /**
     * The puzzle picture downloaded in loadLevel; enlargeImage shows it again.
     */
    private Drawable image;
    private ProgressDialog progressDialog;
    /**
     * Filled by onTaskComplete from the JSON. The popup texts drive the prompt in
     * showInterstitial, and the complete texts drive the completion dialog. completeTarget is
     * parsed as a URI and opened with ACTION_VIEW.
     */
    private String word1, word2, word3, imageUrl, backgroundImageUrl, completeTarget, completeTitle, completeMessage, completeYes, completeNo, popupTitle, popupMessage, popupYes, popupNo;
    /**
     * Coins awarded in showImageComplete, but only when this is above zero.
     */
    private int coins;
    
    private SponsoredImageCompleteControl sponsoredImageCompleteControl;
    private EnlargeImageControl enlargeImageControl;
    
    private View gameView;
    /**
     * wentToTarget and isComplete are sent as 1 or 0 in the results request of adCompleted.
     */
    private boolean isInitialized, wentToTarget, isComplete;
    
    /**
     * imageId is the JSON id, used both for seen tracking and for the results request. startTime
     * is in whole seconds since the epoch and is set when the user accepts the prompt.
     */
    long imageId, startTime;
    
    private DragController mDragController;
    private DragLayer mDragLayer;
    
    /**
     * One LetterTarget per character of each word, in word order, so checkWord, areLettersCorrect
     * and flipLetters can compare positions by index.
     */
    private ArrayList<LetterTarget> word1Letters;
    private ArrayList<LetterTarget> word2Letters;
    private ArrayList<LetterTarget> word3Letters;
    
    /**
     * The shuffled tile buttons, rebuilt by loadLetters; getLetter searches them in list order.
     */
    private ArrayList<Button> letters;
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {
    	this.interstitialListener = listener;
        this.activity = activity;
        // The cast requires the application object to be a WordsInAPic.
        wordsInAPic = ((WordsInAPic) activity.getApplicationContext());
        
        // The overlay fills its parent and uses 0xbb000000, which is black with alpha 0xbb out of
        // 0xff, so the game dims what lies behind it.
        overlay = new RelativeLayout(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        // Being clickable with an empty click handler, the overlay takes all taps, so views
        // underneath can't be pressed while the game is shown.
        overlay.setClickable(true);
        overlay.setBackgroundColor(0xbb000000);
        overlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { }
        });
        
        // The activity's layout must contain a RelativeLayout with this id, because the overlay is
        // added to it later in showInterstitial.
        layout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        
        // Passing this makes the task deliver its result to onTaskComplete. The request's language
        // code comes from the app's string resources.
        JsonDownloadTask adDownloadTask = new JsonDownloadTask(this);
        adDownloadTask.execute("https://api.puzzleapp.example/get-sponsored-images.php?device=ANDROID&language_code=" + wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
    }

    @Override
    public void showInterstitial() {
    	// The mediation listener hears that the screen is presented before the prompt appears,
    	// whichever answer the user gives.
    	interstitialListener.onPresentScreen();
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	// With cancelable set to false, the dialog can only be left through one of its two
    	// buttons. This method relies on onTaskComplete having filled the popup strings first.
    	builder.setMessage(popupMessage).setTitle(popupTitle)
               .setCancelable(false)
               .setPositiveButton(popupYes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Dividing the epoch milliseconds by 1000 gives whole seconds, which
                	   // adCompleted subtracts to get the play time.
                	   startTime = new Date().getTime()/1000;
                	   ((SherlockActivity)activity).getSupportActionBar().hide();
               		
                       LayoutInflater inflater = activity.getLayoutInflater();
                       // Inflating with overlay as root attaches the game layout to it, and the
                       // view returned is the overlay itself. Later findViewById calls on gameView
                       // therefore search the inflated game.
                       gameView = inflater.inflate(R.layout.sponsored_game, overlay);
                       
                       layout.addView(overlay);
                       
                   	   // The fade-in lasts 500 ms, and fill-after keeps the overlay fully opaque
                   	   // once the animation ends.
                   	   AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                   	   anim.setDuration(500);
                   	   anim.setFillAfter(true);
                   	   overlay.startAnimation(anim);
                   	   
                   	   // Runs only after the views exist, because loadGame looks them up through
                   	   // gameView.
                   	   loadGame();
                   }
               })
               .setNegativeButton(popupNo, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        // Declining marks the image as seen, so a later request for the same id is
                        // turned down in onTaskComplete.
                        wordsInAPic.setSeenSponsoredImage(imageId);
            	        interstitialListener.onDismissScreen();
                   }
               });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    @Override
    public void destroy() {
    	
    }

    @Override
    public void onTaskComplete(String jsonResult, String url) {
        // Any response containing the substring "error" anywhere counts as a failure, with no
        // parsing.
        if(!jsonResult.contains("error")) {
	        try {
                // Every key read below is required: a missing key or a value that won't convert
                // throws, and the catch reports a failed ad.
                JSONObject jsonAd = new JSONObject(jsonResult);
                imageId = jsonAd.getLong("id");
                
                // An image the user already saw is reported as a failed ad, so mediation can move
                // on.
                if(wordsInAPic.hasSeenSponsoredImage(imageId)) {
                	interstitialListener.onFailedToReceiveAd();
                }
                else {
                    word1 = jsonAd.getString("word1");
                    word2 = jsonAd.getString("word2");
                    word3 = jsonAd.getString("word3");
                    imageUrl = jsonAd.getString("image_url");
                    backgroundImageUrl = jsonAd.getString("background_image_url");
                    completeTarget = jsonAd.getString("complete_target");
                    completeTitle = jsonAd.getString("complete_title");
                    completeMessage = jsonAd.getString("complete_text");
                    completeYes = jsonAd.getString("complete_button_yes_text");
                    completeNo = jsonAd.getString("complete_button_back_text");
                    
                    popupTitle = jsonAd.getString("popup_title");
                    popupMessage = jsonAd.getString("popup_text");
                    popupYes = jsonAd.getString("popup_yes");
                    popupNo = jsonAd.getString("popup_no");
                    
                    coins = jsonAd.getInt("complete_coins");

                    // Tells mediation that the ad is ready, and it may now call showInterstitial.
                    interstitialListener.onReceivedAd();
                }
	        } catch (Exception e) {
                interstitialListener.onFailedToReceiveAd();
	        }
        }
        else{
            interstitialListener.onFailedToReceiveAd();
        }
	}
	
	/**
	 * Opens a connection, decodes the whole response stream as one bitmap and wraps it in a
	 * drawable. It blocks on the network, which is why loadLevel calls it from a worker thread,
	 * and an IOException goes to the caller.
	 */
	public static Drawable drawableFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();
        return new BitmapDrawable(bitmap);
    }
	
	private void loadGame() {
		// A new DragController is made for each game; the letter targets register with it in
		// createWordLetter.
		mDragController = new DragController(activity);

        // Find the drag layer and give it a reference to the drag controller.
        mDragLayer = (DragLayer) gameView.findViewById(R.id.drag_layer);
        mDragLayer.setDragController(mDragController);
        
        // Sounds are prepared here, before checkCorrect can play the correct, incorrect or
        // complete sounds.
        wordsInAPic.setupSounds();
        
        word1Letters = new ArrayList<LetterTarget>();
        word2Letters = new ArrayList<LetterTarget>();
        word3Letters = new ArrayList<LetterTarget>();
        
        // Tapping the picture and tapping the enlarge icon both open the enlarged view.
        ImageView imageView = (ImageView)gameView.findViewById(R.id.game_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	enlargeImage();
            }
        });
        
        ImageView enlargeImage = (ImageView)gameView.findViewById(R.id.game_enlargeView);
        enlargeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enlargeImage();
            }
        });

        // The no-argument loadLevel starts with the download phase.
        loadLevel();
	}
	
	@Override
    public boolean onTouch(View v, MotionEvent ev) {
    	// Only ACTION_DOWN starts a drag, and returning true consumes that touch. Other actions
    	// return false and are left to the drag machinery.
    	final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            return startDrag(v);
        }
        else {
        	return false;
        }
	}
	
	/**
	 * Returns the first visible button in letters whose text equals letter, or null when none
	 * matches.
	 */
	private Button getLetter(String letter) {
		for(Button b : letters){
			if(b.getText().toString().equals(letter) && b.getVisibility() == View.VISIBLE) {
				return b;
			}
		}
		
		return null;
	}

	public boolean startDrag(View v) {
        // Let the DragController initiate a drag-drop sequence.
        // I use the dragInfo to pass along the object being dragged.
        View dragInfo = v;
        // The dragged view is also passed as the drag info, so drop targets get the button itself.
        mDragController.startDrag(v, mDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);
        return true;
    }
	
	private void enlargeImage() {
    	// The enlarged view is attached to the game's own root inside the overlay, not to the
    	// activity's root.
    	enlargeImageControl = new EnlargeImageControl(activity, (RelativeLayout)gameView.findViewById(R.id.rootLayout));
        enlargeImageControl.showDialog(image);
    }
	
	/**
	 * Entry point of the two-phase load: first download, then build.
	 */
	private void loadLevel() { loadLevel(false); }
    
    /**
     * If downloaded is false, images are fetched on a worker thread, which then calls
     * loadLevel(true) on the UI thread. If it is true, the board is built from the word fields.
     */
    private void loadLevel(boolean downloaded) {
    	// Cleared here so that a completion from an earlier board isn't reported by adCompleted.
    	isComplete = false;
        EasyTracker.getTracker().sendView("Game - Sponsored Image");
        
        if(!downloaded) {
            progressDialog = ProgressDialog.show(activity, "", "Downloading image...", false);
        	// Runs on a separate thread because drawableFromUrl blocks on the network.
        	new Thread(new Runnable() {
    			public void run() {
    				try {
    					image = drawableFromUrl(imageUrl);
    					// The view is updated through runOnUiThread, because Android views may
    					// only be changed on the UI thread.
    					activity.runOnUiThread(new Runnable() {
                            public void run() {
                            	ImageView game_imageView = (ImageView)gameView.findViewById(R.id.game_imageView);
                            	game_imageView.setImageDrawable(image);
                            }
                        });
    				} catch (IOException e) { }
    				
    				// The background is optional: a null or empty URL skips it.
    				if(backgroundImageUrl != null && !backgroundImageUrl.equals("")) {
    					try {
    						final Drawable background = drawableFromUrl(backgroundImageUrl);
        					activity.runOnUiThread(new Runnable() {
                                public void run() {
                                	RelativeLayout game_rootLayout = (RelativeLayout)gameView.findViewById(R.id.rootLayout);
                                	game_rootLayout.setBackgroundDrawable(background);
                                }
                            });
        				} catch (IOException e) { }
    				}
    				
    				// Posted after both downloads, so it runs after the image updates already
    				// queued. It dismisses the progress dialog and then builds the board.
    				activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            loadLevel(true);
                        }
                    });
    			}
    		}).start();
        }
        else {
        	// Emptied before rebuilding, because loadWords appends a fresh target for every
        	// character.
        	word1Letters.clear();
            word2Letters.clear();
            word3Letters.clear();
        	
    		loadWords();
            loadLetters();
            
            if(!isInitialized){ isInitialized = true; }
        }

        // A close button pinned to the top-right corner of the game root. Tapping it ends the ad
        // through adCompleted and reports whatever progress has been made.
        Button closeButton = new Button(activity);
        closeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ad_button_close));
        RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeButtonLp);
        closeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		adCompleted();
            }
		});
        RelativeLayout rootLayout = (RelativeLayout)gameView.findViewById(R.id.rootLayout);
		rootLayout.addView(closeButton);
    }
    
    /**
     * Builds one horizontal row of drop targets for each of the three words, stacked in the words
     * container.
     */
    private void loadWords() {
    	RelativeLayout wordsContainer = (RelativeLayout)gameView.findViewById(R.id.game_wordsContainer);
        wordsContainer.removeAllViews();
        
        int rows = 0;
        for(int i = 0; i < 3; i++){
        	String word = "";
        	ArrayList<LetterTarget> letterArray = null;
        	
        	switch(i){
        		case 0:
        			letterArray = word1Letters;
        			word = word1;
        			break;
        		case 1:
        			letterArray = word2Letters;
        			word = word2;
        			break;
        		case 2:
        			letterArray = word3Letters;
        			word = word3;
        			break;
        	}
        	
        	LinearLayout currentWord = new LinearLayout(activity);
            // Rows get ids 2000, 2001 and 2002, so row i can be placed BELOW id i+1999, the row
            // before it.
            currentWord.setId(i+2000);
            currentWord.setOrientation(LinearLayout.HORIZONTAL);
            wordsContainer.addView(currentWord);
            rows++;
            
            // The cast works only after addView, because the RelativeLayout container has then
            // given the row its own kind of layout params.
            RelativeLayout.LayoutParams currentWordLP = (RelativeLayout.LayoutParams)currentWord.getLayoutParams();
            if(rows > 0){
                currentWordLP.addRule(RelativeLayout.BELOW, (i+2000) - 1);
            }
            currentWordLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            currentWordLP.setMargins(0, 0, 0, 8);
            currentWord.setLayoutParams(currentWordLP);
        	
        	// Each character of the upper-cased word gets one target. For example, "Sol" yields
        	// the targets S, O and L, in that order.
        	for(char c : word.toUpperCase().toCharArray()){
	        	LetterTarget letter = createWordLetter(c);
	        	letterArray.add(letter);
	        	currentWord.addView(letter);
	        	
	        	LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)letter.getLayoutParams();
	        	letterLP.rightMargin = 1;
	        	letter.setLayoutParams(letterLP);
        	}
    	}
    }
    
    private LetterTarget createWordLetter(char c) {
    	// Each target is registered as a drop target and reports drops back to this object through
    	// checkCorrect.
    	LetterTarget letterTarget = new LetterTarget(activity, mDragController, mDragLayer);
    	letterTarget.setLetter(c);
    	letterTarget.setEventListener(this);
        mDragController.addDropTarget(letterTarget);
        
        return letterTarget;
    }
    
    private void loadLetters() {
    	// Joins all three words in upper case and shuffles them by repeatedly removing a random
    	// remaining character. For example, "AB" + "C" + "D" gives four tiles in some random
    	// order.
    	String letterString = word1 + word2 + word3;
		letterString = letterString.toUpperCase();

	    List<Character> characters = new ArrayList<Character>();
	    for(char c : letterString.toCharArray()){
	        characters.add(c);
	    }
	    StringBuilder output = new StringBuilder(letterString.length());
	    while(characters.size()!=0){
	        // Math.random() lies in [0, 1), so the index ranges from 0 to size - 1.
	        int randPicker = (int)(Math.random()*characters.size());
	        output.append(characters.remove(randPicker));
	    }
	    letterString = output.toString();
	    
    	RelativeLayout lettersContainer = (RelativeLayout)gameView.findViewById(R.id.game_lettersContainer);
        
    	lettersContainer.removeAllViews();
        
        // Width of one tile: eight tiles fill the screen width minus 20 px, rounded to the nearest
        // pixel. For example, 720 px gives (700 / 8) + 0.5 = 88.
        final int pixels = (int)((wordsInAPic.getResources().getDisplayMetrics().widthPixels - 20)/8.0f + 0.5f);

        // The cast assumes the letters container sits inside a LinearLayout.
        LinearLayout.LayoutParams lettersContainerLP = (LinearLayout.LayoutParams)lettersContainer.getLayoutParams();
        
        // The height leaves room for the number of 8-tile rows needed, each pixels * 1.12 tall,
        // plus 10 px. For 88 px tiles and 12 letters that is two rows: 88 * 1.12 * 2 + 10 = 207.
        if(letterString.length() > 24){
        	lettersContainerLP.height = (int)((pixels*1.12)*4 + 10.0f);
        }
        else if(letterString.length() > 16){
        	lettersContainerLP.height = (int)((pixels*1.12)*3 + 10.0f);
        }
        else if(letterString.length() > 8){
        	lettersContainerLP.height = (int)((pixels*1.12)*2 + 10.0f);
        }
        else{
        	lettersContainerLP.height = (int)((pixels*1.12)*1 + 10.0f);
        }
        lettersContainer.setLayoutParams(lettersContainerLP);
        
        int rowCount = 0;
        int rows = 0;
        
        // Add the starting row to the index variable
        int lastRowId = 1000;
        LinearLayout currentRow = null;
        
        // The list is reused across rebuilds and cleared, not replaced.
        if(letters == null){ letters = new ArrayList<Button>(); }
        else{ letters.clear(); }

        for(char c : letterString.toCharArray()){
        	final Button letter = createButton(c);
        	letters.add(letter);
        	
            // A new row starts for the first letter and after every eighth letter, which matches
            // the row count used for the container height.
            if(rowCount == 8 || currentRow == null) {
                rowCount = 0;
                
                currentRow = new LinearLayout(activity);
                currentRow.setId(lastRowId+1);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                lettersContainer.addView(currentRow);
                rows++;
                
                // Add 1 to the index variable
                lastRowId++;
                
                RelativeLayout.LayoutParams currentRowLP = (RelativeLayout.LayoutParams)currentRow.getLayoutParams();
                if(rows > 0){
                    // Each row is placed below the id just before its own, which is the previous
                    // row's.
                    currentRowLP.addRule(RelativeLayout.BELOW, lastRowId-1);
                }
                currentRowLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                currentRow.setLayoutParams(currentRowLP);
            }
            
        	currentRow.addView(letter);
        	
        	LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)letter.getLayoutParams();
        	letterLP.rightMargin = 1;
        	letter.setLayoutParams(letterLP);
            
        	rowCount++;
        }
    }
    
    /**
     * Makes one tile per character, and this object handles its touches so that pressing a tile
     * starts a drag. The size, pixels by pixels * 1.12, matches the row height used in
     * loadLetters.
     */
    private Button createButton(char c) {
    	Button letterButton = new Button(activity);
    	letterButton.setText("" + c);
        letterButton.setOnTouchListener(this);
        letterButton.setBackgroundDrawable(wordsInAPic.getResources().getDrawable(R.drawable.letter));
        
        final float density = wordsInAPic.getResources().getDisplayMetrics().density;
        final int pixels = (int)((wordsInAPic.getResources().getDisplayMetrics().widthPixels - 20)/8.0f + 0.5f);
        
        // The font is loaded from the app's assets each time a tile is created.
        final Typeface typefaceHeader = Typeface.createFromAsset(wordsInAPic.getAssets(), "fonts/LilitaOne-Regular.ttf");
        letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        letterButton.setTypeface(typefaceHeader);
        letterButton.setTextColor(0xFF0F0F0F);
        letterButton.setShadowLayer(1, 0, 0, Color.WHITE);
        
        LinearLayout.LayoutParams letterLP = new LinearLayout.LayoutParams(pixels, (int)(pixels*1.12));
        letterButton.setLayoutParams(letterLP);
        
        return letterButton;
    }

	@Override
	public void checkCorrect() {
		// Nothing is checked until all three words have targets, so a drop before the board
		// exists, or a word of length zero, does nothing.
		if(word1Letters.size() != 0 && word2Letters.size() != 0 && word3Letters.size() != 0){
			boolean word1AllSet = false, word2AllSet = false, word3AllSet = false;
			boolean word1Complete = false, word2Complete = false, word3Complete = false;
			
			// checkWord returns 1 when every target holds a letter and 2 when every target is also
			// correct.
			int checkWord1 = checkWord(1);
			if(checkWord1 == 1 || checkWord1 == 2){ word1AllSet = true; }
			if(checkWord1 == 2){ word1Complete = true; }
			
			// A word that is filled but wrong in place is still accepted if its letters spell
			// another word of the same length. For example, with word1 "CAT" and word3 "ACT",
			// placing A, C, T in word1 matches word3 position by position. flipLetters then swaps
			// the expected letters, so word1 expects ACT and word3 expects CAT.
			if(word1AllSet && !word1Complete){
				if(word1Letters.size() == word2Letters.size() && areLettersCorrect(word1Letters, word2Letters)){
	        		flipLetters(word1Letters, word2Letters);
	        		
	        		word1Complete = true;
	        	}
				if(!word1Complete && word1Letters.size() == word3Letters.size() && areLettersCorrect(word1Letters, word3Letters)){
	        		flipLetters(word1Letters, word3Letters);
	        		
	        		word1Complete = true;
	        	}
	        	
	        	// The incorrect sound plays only when the word is fully filled and matches neither
	        	// other word, and only if game sounds are on.
	        	if(word1Complete == false){
	        		if(wordsInAPic.getGameSounds(activity)){
	        			wordsInAPic.playIncorrect();
	        		}
	        	}
			}
			
	        // hasUnlocked means at least one target is still unlocked. The correct sound and locking
	        // happen only once, the first time the word becomes complete.
	        if(word1Complete){
	        	boolean hasUnlocked = false;
	        	for(LetterTarget target : word1Letters){
	        		if(!target.isLocked()){ hasUnlocked = true; }
	        	}
	        	if(hasUnlocked){
	        		correctAnimation(1);
	        		for(LetterTarget target : word1Letters){
			        	if(!target.isLocked()){ target.lockLetter(); }
			        }
	        	}
	        }
	        
	        // Word 2 follows the same steps, checking for a swap with word 1 and then with word 3.
	        int checkWord2 = checkWord(2);
			if(checkWord2 == 1 || checkWord2 == 2){ word2AllSet = true; }
			if(checkWord2 == 2){ word2Complete = true; }
			
			if(word2AllSet && !word2Complete){
				if(word2Letters.size() == word1Letters.size() && areLettersCorrect(word2Letters, word1Letters)){
	        		flipLetters(word2Letters, word1Letters);
	        		
	        		word2Complete = true;
	        	}
				if(!word2Complete && word2Letters.size() == word3Letters.size() && areLettersCorrect(word2Letters, word3Letters)){
	        		flipLetters(word2Letters, word3Letters);
	        		
	        		word2Complete = true;
	        	}
	        	
	        	if(word2Complete == false){
	        		if(wordsInAPic.getGameSounds(activity)){
	        			wordsInAPic.playIncorrect();
	        		}
	        	}
			}
			
	        // As with word 1, the correct sound plays only while some target is still unlocked.
	        if(word2Complete){
	        	boolean hasUnlocked = false;
	        	for(LetterTarget target : word2Letters){
	        		if(!target.isLocked()){ hasUnlocked = true; }
	        	}
	        	if(hasUnlocked){
	        		correctAnimation(2);
	        		for(LetterTarget target : word2Letters){
			        	if(!target.isLocked()){ target.lockLetter(); }
			        }
	        	}
	        }
	        
	        // Word 3 follows the same steps, checking for a swap with word 1 and then with word 2.
	        int checkWord3 = checkWord(3);
			if(checkWord3 == 1 || checkWord3 == 2){ word3AllSet = true; }
			if(checkWord3 == 2){ word3Complete = true; }
			
			if(word3AllSet && !word3Complete){
				if(word3Letters.size() == word1Letters.size() && areLettersCorrect(word3Letters, word1Letters)){
	        		flipLetters(word3Letters, word1Letters);
	        		
	        		word3Complete = true;
	        	}
				if(!word3Complete && word3Letters.size() == word2Letters.size() && areLettersCorrect(word3Letters, word2Letters)){
	        		flipLetters(word3Letters, word2Letters);
	        		
	        		word3Complete = true;
	        	}
	        	
	        	if(word3Complete == false){
	        		if(wordsInAPic.getGameSounds(activity)){
	        			wordsInAPic.playIncorrect();
	        		}
	        	}
			}
			
	        if(word3Complete){
	        	boolean hasUnlocked = false;
	        	for(LetterTarget target : word3Letters){
	        		if(!target.isLocked()){ hasUnlocked = true; }
	        	}
	        	if(hasUnlocked){
	        		correctAnimation(3);
	        		for(LetterTarget target : word3Letters){
			        	if(!target.isLocked()){ target.lockLetter(); }
			        }
	        	}
	        }
	        
	        // The three complete flags are all local to this call, so completion is recognised on
	        // any drop that leaves every word correct.
	        if(word1Complete && word2Complete && word3Complete){
	        	if(wordsInAPic.getGameSounds(activity)){
	    			wordsInAPic.playComplete();
	    		}
	        	showImageComplete();
	        }
		}
	}
	
	private void adCompleted(){
    	// The play time is the whole seconds since the user accepted the prompt. The results
    	// request reports it together with the completion and target flags as 1 or 0.
    	long now = new Date().getTime()/1000;
        long adTime = now-startTime;
        
        // Built without a listener, so the reply to the results request isn't handled here.
        JsonDownloadTask saveResultsTask = new JsonDownloadTask();
        saveResultsTask.execute("https://api.puzzleapp.example/save-sponsored-image-results.php?sponsored_image_id=" + imageId + "&ad_time=" + adTime + "&completed_words=" + (isComplete ? "1" : "0") + "&went_to_target=" + (wentToTarget ? "1" : "0"));
        
    	// Fades out over 500 ms. The overlay is removed only once the animation ends, which keeps
    	// the fade visible.
    	AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
     	anim.setDuration(500);
     	anim.setFillAfter(true);
     	anim.setAnimationListener(new Animation.AnimationListener() {
     		public void onAnimationStart(Animation animation) {  }
     		
     		public void onAnimationRepeat(Animation animation) {  }

     		public void onAnimationEnd(Animation animation) {
     			interstitialListener.onDismissScreen();
     			
     			layout.removeView(overlay);
		    	
		    	((SherlockActivity)activity).getSupportActionBar().show();
     		}
     	});
     	overlay.startAnimation(anim);
    }
	
	private void showImageComplete(){
        // Set before either dialog button can reach adCompleted, so the results request reports
        // completed_words=1. The image is also marked seen, so it won't be offered again.
        isComplete = true;
        wordsInAPic.setSeenSponsoredImage(imageId);

        if(coins > 0){ wordsInAPic.increaseCoins(coins); }

        // The completion dialog is placed in the game's own root. Both of its choices end the ad,
        // and "yes" first opens completeTarget in another activity.
        sponsoredImageCompleteControl = new SponsoredImageCompleteControl(activity, (RelativeLayout)gameView.findViewById(R.id.rootLayout), completeTitle, completeMessage, completeYes, completeNo);
        sponsoredImageCompleteControl.setEventListener(new SponsoredImageCompleteControl.SponsoredImageCompleteControlEventListener() {
            public void complete(boolean goToTarget) {
                if(goToTarget){
                    wentToTarget = true;

                    Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(completeTarget));
                    activity.startActivity(targetIntent);

                    adCompleted();
                }
                else{
                    wentToTarget = false;
                    adCompleted();
                }
            }
        });
        sponsoredImageCompleteControl.showDialog();
    }
	
	/**
	 * Only plays the correct sound, and only when game sounds are on.
	 */
	private void correctAnimation(int word) {
        if(wordsInAPic.getGameSounds(activity)){
            wordsInAPic.playCorrect();
        }
	}
	
	/**
	 * Compares, position by position, the letter placed on each target of word with the letter
	 * expected by otherWord. Callers check that both sizes are equal first, since otherWord.get(i)
	 * needs an index below its own size.
	 */
	private boolean areLettersCorrect(ArrayList<LetterTarget> word, ArrayList<LetterTarget> otherWord) {
		boolean correct = true;
		
		for(int i = 0; i < word.size(); i++){
			LetterTarget word1Letter = word.get(i);
			LetterTarget word2Letter = otherWord.get(i);
			
			if(!word1Letter.currentLetter.getText().equals(word2Letter.letter + "")){
				correct = false;
			}
		}
		
		return correct;
	}
	
	/**
	 * Swaps the expected letter at every position, so each word's targets now expect the other
	 * word's letters. This lets a word placed in the other word's slot count as solved.
	 */
	private void flipLetters(ArrayList<LetterTarget> word, ArrayList<LetterTarget> otherWord) {
		for(int i = 0; i < word.size(); i++){
			LetterTarget word1Letter = word.get(i);
			LetterTarget word2Letter = otherWord.get(i);
			
			char tmpLetter = word2Letter.letter;
			word2Letter.letter = word1Letter.letter;
			word1Letter.letter = tmpLetter;
		}
	}
	
	// Check if every space in the word is occupied, and if so, if every space is set correctly or not
	public int checkWord(int word){
		ArrayList<LetterTarget> wordLetters = null;
		switch(word){
			case 1:
				wordLetters = word1Letters;
				break;
			case 2:
				wordLetters = word2Letters;
				break;
			case 3:
				wordLetters = word3Letters;
				break;
		}
		
		boolean wordComplete = true;
		boolean wordAllSet = true;
		
		for(LetterTarget target : wordLetters){
			if(!target.isCorrect()){ wordComplete = false; }
			if(!target.isSet()){ wordAllSet = false; }
		}
		
		// 0 = word has yet to be set, 1 = word is set, 2 = word is complete
		return wordComplete ? 2 : wordAllSet && !wordComplete ? 1 : 0;
	}
}
