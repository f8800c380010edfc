package com.evnoza.reviews;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * 
 * 
 * Will prompt user to rate the app, based on a usage counter and the given {@link Config}. When user says "never", the dialog will no longer be displayed.
 * 
 * 
 */
public class ReviewsManager {

	/**
	 * These keys live in the app's default shared preferences; renaming one drops the saved state
	 * for existing installs.
	 */
	private static final String REVIEW_SENT_PREF_KEY = "review_sent";
	private static final String USER_CLICKED_NEVER_PREF_KEY = "never_clicked";
	private static final String COUNTER_PREF_KEY = "reviews_nag_counter";
	private Context mContext;
	private SharedPreferences pref;
	private Callback mCallback;
	private RESULT mLastResult = RESULT.NONE;
	
	public ReviewsManager(Context context) {
		mContext = context;
	}
	
	public ReviewsManager(Context context, Callback callback) {
		mContext = context;
		mCallback = callback;
	}

	
	/**
	 * Defaults show the first prompt on the third call and every second call after that.
	 */
	public static class Config {
		
		private int mFrequency = 2;
		private int mFirstAppearance = 3;
		private String mMessageText = "Will you please give a quick rating and review of this app in the Play store?";
		private String mYesText = "Yes";
		private String mNotNowText = "Not Now";
		private String mNeverText = "No. Never";

		/**
		 * The frequency in which the dialog should be awknowledged to the user. for example:
		 * 
		 * Frequency value of 5 means that the dialog will appear for every 5 times the CounterValue was incremented
		 * after its first appearance.
		 * The counter value will be incremented whenever askForReview() is called.
		 * 
		 * This is only valid if askForReview() is called only in conjunction with some user action that you want to freequently get a review.
		 * For example, calling askForReview() in form submission.
		 */
		public int getFrequency() {
			return mFrequency;
		}
		public void setFrequency(int frequency) {
			mFrequency = frequency;
		}
		public int getFirstAppearance() {
			return mFirstAppearance;
		}
		public void setFirstAppearance(int firstAppearance) {
			mFirstAppearance = firstAppearance;
		}
		public String getMessageText() {
			return mMessageText;
		}
		public void setMessageText(String messageText) {
			mMessageText = messageText;
		}
		public String getYesText() {
			return mYesText;
		}
		public void setYesText(String yesText) {
			mYesText = yesText;
		}
		public String getNotNowText() {
			return mNotNowText;
		}
		public void setNotNowText(String notNowText) {
			mNotNowText = notNowText;
		}
		public String getNeverText() {
			return mNeverText;
		}
		public void setNeverText(String neverText) {
			mNeverText = neverText;
		}
		
	}
	
	
	/**
	 * Each call builds a fresh Config, so the default texts and timing always apply.
	 */
	public boolean askForReview() {
		return askForReview(new Config());
	}

	/**
	 * Increments the counter, then displays the review dialogue based on the following rules:
	 * 1. If from shared preferences {@link USER_CLICKED_NEVER_PREF_KEY} value is false, display the dialogue.
	 * 2. if from shared preferences {@link REVIEW_SENT_PREF_KEY} value is false, display the dialogue.
	 * 3. if from shared preferences {@link COUNTER_PREF_KEY} value has reached the first appearance and
	 *    the count since then is divisible by the frequency, display the dialogue.
	 * @return true if the dialog is dislayed, false otherwise.
	 */
	public boolean askForReview(Config config) {

		// The button listeners read this field when clicked, not when the dialog is built.
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);

		int counter = pref.getInt(COUNTER_PREF_KEY, 0);
		boolean isReviewSent = pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
		boolean isNeverClicked = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);		
		boolean showDialogue = false;
		
		//counter++ (increment value);
		counter++;
		// The counter is bumped and committed on every call, even when a flag blocks the dialog,
		// so it keeps growing after Yes or Never.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(COUNTER_PREF_KEY, counter);
		editor.commit();
		
		//if it is the first appearance
		//or modulo is 0 (means that the right frequency has passed).
		if (!isNeverClicked && !isReviewSent && counter >= config.getFirstAppearance() &&
			((counter - config.getFirstAppearance() ) % config.getFrequency() == 0)) {
			showDialogue = true;
		}
		
		if (showDialogue) {
			//prepare the alert box
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			//set the message to display
			builder.setMessage(config.getMessageText())

			//set positive button OnClick/Tap
			.setPositiveButton(config.getYesText(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{					
					//user wants to rate. no need to remind
					SharedPreferences.Editor editor = pref.edit();
					// The flag is committed before the store is launched, so it stays set even if
					// no app can open the store link.
					editor.putBoolean(REVIEW_SENT_PREF_KEY, true);
					editor.commit();
					mLastResult = RESULT.USER_AGREED;
					if (mCallback != null) mCallback.onDialogClosed(mLastResult);

					//launch the market place at here
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no store app on this device; the answer is kept
					}
										
				}
			})

			//set neutral button OnClick/Tap
			.setNeutralButton(config.getNotNowText(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//user dont want to review. nothing happens
					mLastResult = RESULT.USER_DECLINED;
					if (mCallback != null) mCallback.onDialogClosed(mLastResult);
				}			
			})

			//set negative button OnClick/Tap
			.setNegativeButton(config.getNeverText(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {			
					//completely dont want to be nagged again
					mLastResult = RESULT.USER_CLICKED_NEVER;
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, true);
					editor.commit();
					if (mCallback != null) mCallback.onDialogClosed(mLastResult);
				}
			})

			//closed with the back key or a tap outside: same as Not Now
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLastResult = RESULT.USER_DECLINED;
					if (mCallback != null) mCallback.onDialogClosed(mLastResult);
				}
			});
			
			//show the dialog
			AlertDialog alert = builder.create();
			alert.show();
			// show() does not wait for an answer; the button and cancel listeners run later and
			// overwrite this value.
			mLastResult = RESULT.DISPLAYING;

		}
		else {
			//the dialogue will not appear
			mLastResult = RESULT.NOT_DISPLAYED;
		}
			
		// True means the dialog was shown, not that the user agreed.
		return showDialogue;
	}

	/**
	 * Returns the usage counter value.
	 * 
	 * The counter is increment whenever a review is asked.
	 */
	public int getCounterValue() {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		int counter = pref.getInt(COUNTER_PREF_KEY, 0);
		return counter;
	}
	
	/**
	 * Returns REVIEW_SENT key value.
	 * 
	 * REVIEW_SENT key is whether the user has clicked the Yes button to review the app.
	 * 
	 * I set it to true when user click Yes.
	 */
	public boolean getReviewSentFlagValue() {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean isSent = pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
		return isSent;
	}
	
	/**
	 * Returns USER_CLICKED_NEVER key value.
	 * 
	 * USER_CLICKED_NEVER key is whether the user has clicked the Never button not to be asked anymore for review.
	 * 
	 * I set it to true when user click Never.
	 */
	public boolean getNeverClickedFlagValue() {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean isNeverClicked = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);
		return isNeverClicked;
	}

	/**
	 * Resets the usage counter value
	 */
	public void resetCounter() {
		// Only the counter is cleared; the Yes and Never flags stay as they are.
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(COUNTER_PREF_KEY, 0);
		editor.commit();
	}

	/**
	 * Sets the REVIEW_SENT key value.
	 * 
	 * REVIEW_SENT key is whether the user has clicked the Yes button to review the app.
	 * 
	 * I set it to true when user click Yes.
	 * 
	 * @param on
	 */
	public void setReviewSentFlag(boolean on) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(REVIEW_SENT_PREF_KEY, on);
		editor.commit();
	}

	/**
	 * Sets the USER_CLICKED_NEVER key value.
	 * 
	 * USER_CLICKED_NEVER key is whether the user has clicked the Never button not to be asked anymore for review.
	 * 
	 * I set it to true when user click Never.
	 * 
	 * @param on
	 */
	public void setNeverClickedFlag(boolean on) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, on);
		editor.commit();
	}
	
	public RESULT getLastResult() {
		return mLastResult;
	}
	
	/**
	 * DISPLAYING means the dialog is open and no button has been pressed yet; the USER_ values
	 * come from the button listeners, and a cancelled dialog gives USER_DECLINED.
	 */
	public enum RESULT {
		NONE, NOT_DISPLAYED, DISPLAYING, USER_AGREED, USER_DECLINED, USER_CLICKED_NEVER
	}
	
	public static interface Callback {
		public void onDialogClosed(RESULT result);
	}
}
