/*
 * Exercises ReviewsManager under Robolectric by calling askForReview on a real activity and
 * clicking buttons on the AlertDialog it shows. Each test starts with a fresh activity and a
 * manager whose callback stores the last RESULT in a field. This lets the assertions compare the
 * callback value, getLastResult, the counter and the two flags. A second manager built on the same
 * activity sees the same counter and flags, and several tests rely on that. Helpers find the
 * latest dialog, click one of its buttons and drain the main looper so the click's effects land
 * before any assertion.
 */
package com.evnoza.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.evnoza.reviews.ReviewsManager.Config;
import com.evnoza.reviews.ReviewsManager.RESULT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReviewsManagerTest {

	private Activity mActivity;
	private ReviewsManager mManager;
	/**
	 * Set only inside the callback, so it stays null until some button is pressed and then holds
	 * just the most recent result.
	 */
	private RESULT mCallbackResult;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The lambda records the callback's result separately, so tests can check that it matches
		// getLastResult.
		mManager = new ReviewsManager(mActivity, result -> mCallbackResult = result);
	}

	/** A config that shows the dialog on the first call and every call after that. */
	private static Config everyCall() {
		Config config = new Config();
		config.setFirstAppearance(1);
		config.setFrequency(1);
		return config;
	}

	/**
	 * ShadowAlertDialog returns the last dialog shown anywhere in the test, which is whichever one
	 * the most recent askForReview displayed.
	 */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(int which) {
		latestDialog().getButton(which).performClick();
		// Idling the main looper runs the work the click queued, so the result, flags and any
		// started activity are in place before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Yes maps to the positive button, Not Now to the neutral one and Never to the negative one.
	 */
	private static void assertTexts(AlertDialog dialog, String message, String yes, String notNow, String never) {
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertEquals(yes, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(notNow, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals(never, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void defaultsShowOnTheThirdCallWithDefaultTexts() {
		// With the defaults, calls one and two return false and call three shows the dialog. The
		// counter reads 3 afterwards, so hidden calls are counted too.
		assertFalse(mManager.askForReview());
		assertEquals(RESULT.NOT_DISPLAYED, mManager.getLastResult());
		assertFalse(mManager.askForReview());
		assertTrue(mManager.askForReview());
		assertEquals(RESULT.DISPLAYING, mManager.getLastResult());
		assertTrue(latestDialog().isShowing());
		assertTexts(latestDialog(), "Will you please give a quick rating and review of this app in the Play store?",
				"Yes", "Not Now", "No. Never");
		assertEquals(3, mManager.getCounterValue());
	}

	@Test
	public void configSetsTimingAndTexts() {
		Config config = new Config();
		config.setFirstAppearance(2);
		config.setFrequency(3);
		config.setMessageText("Rate us?");
		config.setYesText("Sure");
		config.setNotNowText("Later");
		config.setNeverText("Stop");
		List<Integer> shownOn = new ArrayList<>();
		// First appearance 2 with frequency 3 shows the dialog on call 2 and then on every third
		// call after it, 5 and 8, so eight calls give three showings.
		for (int call = 1; call <= 8; call++) {
			if (mManager.askForReview(config)) shownOn.add(call);
		}
		assertEquals(Arrays.asList(2, 5, 8), shownOn);
		assertTexts(latestDialog(), "Rate us?", "Sure", "Later", "Stop");
	}

	@Test
	public void yesSetsTheFlagAndOpensTheStore() {
		Config config = everyCall();
		assertTrue(mManager.askForReview(config));
		press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(mManager.getReviewSentFlagValue());
		assertEquals(RESULT.USER_AGREED, mCallbackResult);
		assertEquals(RESULT.USER_AGREED, mManager.getLastResult());
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + mActivity.getPackageName(), intent.getDataString());

		// Once Yes is pressed, the review-sent flag suppresses the dialog, yet the counter still
		// advances to 2.
		assertFalse(mManager.askForReview(config));
		assertEquals(RESULT.NOT_DISPLAYED, mManager.getLastResult());
		assertEquals(2, mManager.getCounterValue());

		// With no app for the store link, Yes must not crash.
		mManager.setReviewSentFlag(false);
		// checkActivities(true) makes startActivity throw when nothing resolves the store intent.
		// The test only requires that Yes still records USER_AGREED.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		assertTrue(mManager.askForReview(config));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RESULT.USER_AGREED, mManager.getLastResult());
	}

	@Test
	public void notNowAsksAgainAtTheNextStep() {
		Config config = new Config();
		config.setFirstAppearance(1);
		config.setFrequency(2);
		assertTrue(mManager.askForReview(config));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(RESULT.USER_DECLINED, mCallbackResult);
		assertFalse(mManager.getReviewSentFlagValue());
		assertFalse(mManager.getNeverClickedFlagValue());

		// A new manager, made without a callback, goes on from the saved counter.
		ReviewsManager other = new ReviewsManager(mActivity);
		assertFalse(other.askForReview(config));
		assertTrue(other.askForReview(config));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(RESULT.USER_DECLINED, other.getLastResult());
		assertEquals(3, other.getCounterValue());
	}

	@Test
	public void neverStopsTheDialog() {
		Config config = everyCall();
		assertTrue(mManager.askForReview(config));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(mManager.getNeverClickedFlagValue());
		assertFalse(mManager.getReviewSentFlagValue());
		assertEquals(RESULT.USER_CLICKED_NEVER, mCallbackResult);
		assertEquals(RESULT.USER_CLICKED_NEVER, mManager.getLastResult());

		assertFalse(mManager.askForReview(config));
		// The never flag blocks the dialog for a newly built manager as well.
		assertFalse(new ReviewsManager(mActivity).askForReview(config));
	}

	@Test
	public void resetCounterKeepsFlagsAndFlagSettersBlockTheDialog() {
		Config config = everyCall();
		mManager.setReviewSentFlag(true);
		assertFalse(mManager.askForReview(config));
		mManager.setReviewSentFlag(false);
		assertTrue(mManager.askForReview(config));
		mManager.setNeverClickedFlag(true);
		assertFalse(mManager.askForReview(config));
		mManager.setNeverClickedFlag(false);
		assertTrue(mManager.askForReview(config));

		mManager.setReviewSentFlag(true);
		mManager.setNeverClickedFlag(true);
		// Only the counter is reset; both flags stay true, as the next assertions show.
		mManager.resetCounter();
		assertEquals(0, mManager.getCounterValue());
		assertTrue(mManager.getReviewSentFlagValue());
		assertTrue(mManager.getNeverClickedFlagValue());
	}
}
