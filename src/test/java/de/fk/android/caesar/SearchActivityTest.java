package de.fk.android.caesar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 7 of the app, each run as a user would, through SearchActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private final PausedExecutorService hintergrund = new PausedExecutorService();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(hintergrund);
	}

	/** Starts the manifest's launcher activity as the home screen does. */
	static ActivityController<SearchActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SearchActivity.class.getName(), start.getComponent().getClassName());
		return Robolectric.buildActivity(SearchActivity.class, start).setup();
	}

	/** Launches and lets the first launch's database copy finish. */
	ActivityController<SearchActivity> started() {
		ActivityController<SearchActivity> controller = launch();
		hintergrund.runAll();
		shadowOf(getMainLooper()).idle();
		SearchActivity activity = controller.get();
		// The window's own focus, which Robolectric's getCurrentFocus() does not follow by itself.
		shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
		return controller;
	}

	static TextView text(SearchActivity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	static void search(SearchActivity activity, String term, int button) {
		text(activity, R.id.txtSuche).setText(term);
		activity.findViewById(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Binds row i of the shown results through the app's own adapter. */
	static View row(SearchActivity activity, int i) {
		ListAdapter adapter = activity.getListView().getAdapter();
		return adapter.getView(i, null, activity.getListView());
	}

	static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The spans of one kind on a label, each as the text that it covers. */
	static List<String> marked(View row, int id, Class<?> kind) {
		Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
		List<String> covered = new ArrayList<>();
		for (Object span : text.getSpans(0, text.length(), kind)) {
			covered.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		return covered;
	}

	static void assertMarketOpened(SearchActivity activity) {
		shadowOf(getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=de.fk.android.caesar", market.getDataString());
	}

	@Test
	public void firstLaunchCopiesTheDatabaseAndWelcomesOnce() {
		Context app = RuntimeEnvironment.getApplication();
		SearchActivity activity = launch().get();
		assertEquals("Suche Vokabel", text(activity, R.id.btnVokabel).getText().toString());
		assertEquals("Suche Übersetzung", text(activity, R.id.btnUebersetzung).getText().toString());
		assertEquals(0, activity.getListView().getCount());
		assertEquals(View.INVISIBLE, activity.getListView().getEmptyView().getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prev_started", false));

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertFalse(app.getDatabasePath("lexikon.db").exists());
		hintergrund.runAll();
		shadowOf(getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertTrue(app.getDatabasePath("lexikon.db").exists());

		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Latein Wörterbuch", shadowOf(welcome).getTitle().toString());
		assertEquals(R.drawable.icon, shadowOf(welcome).getIconId());
		assertTrue(shadowOf(welcome).getMessage().toString().startsWith("Willkommen"));
		assertEquals("Schließen", welcome.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(welcome.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		int dialogs = ShadowDialog.getShownDialogs().size();
		SearchActivity again = started().get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		search(again, "bellum", R.id.btnVokabel);
		assertEquals("Krieg", label(row(again, 0), R.id.label_uebersetzung));
	}

	@Test
	public void welcomeRatingOpensTheMarket() {
		SearchActivity activity = started().get();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bewerten", welcome.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertMarketOpened(activity);
	}
}
