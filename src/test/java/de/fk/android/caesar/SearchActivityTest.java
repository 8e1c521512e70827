/*
 * Drives SearchActivity through Robolectric as a user would: launch() starts it from the package's
 * launch intent, and started() also runs the background work and the main looper so that the
 * first-launch database copy completes. setUp swaps AsyncTask's executor for a paused one, so
 * queued work runs only when a test calls runAll. This lets a test see the progress dialog before
 * the copy and the welcome dialog after it. The helpers type a term and press a button, then bind
 * result rows through the activity's adapter and read their labels and spans.
 */
package de.fk.android.caesar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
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

/** What a user does with the app, run as a user would, through SearchActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * Collects AsyncTask work queued by the activity until a test calls runAll, so each test
	 * decides when the database copy happens.
	 */
	private final PausedExecutorService hintergrund = new PausedExecutorService();

	@Before
	public void setUp() {
		// Set before any test launches the activity, so the copy queued during launch lands in the
		// paused executor instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(hintergrund);
	}

	/** Starts the manifest's launcher activity as the home screen does. */
	static ActivityController<SearchActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher names another class, so the tests cover the real start
		// path and not just SearchActivity.
		assertEquals(SearchActivity.class.getName(), start.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(SearchActivity.class, start).setup();
	}

	/** Launches and lets the first launch's database copy finish. */
	ActivityController<SearchActivity> started() {
		ActivityController<SearchActivity> controller = launch();
		// runAll performs the queued copy; idling the main looper then delivers the task's
		// main-thread callbacks, which close the progress dialog and show the welcome.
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
		// Runs whatever the click posted to the main looper before any assertion reads the list.
		shadowOf(getMainLooper()).idle();
	}

	/** Binds row i of the shown results through the app's own adapter. */
	static View row(SearchActivity activity, int i) {
		ListAdapter adapter = activity.getListView().getAdapter();
		// A null convertView makes the adapter inflate and bind a fresh row, as a list does on
		// first display.
		return adapter.getView(i, null, activity.getListView());
	}

	static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static Spanned spanned(View row, int id) {
		return (Spanned) ((TextView) row.findViewById(id)).getText();
	}

	/** The spans of one kind on a label, each as the text that it covers. */
	static List<String> marked(View row, int id, Class<?> kind) {
		Spanned text = spanned(row, id);
		List<String> covered = new ArrayList<>();
		for (Object span : text.getSpans(0, text.length(), kind)) {
			// Each span becomes the substring it covers; for example, an underline over 0..2 of
			// "amare" yields "am".
			covered.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		return covered;
	}

	static void assertMarketOpened(SearchActivity activity) {
		// Starting the market may be posted, so the looper is idled before the recorded intent is
		// read.
		shadowOf(getMainLooper()).idle();
		// Takes the next recorded started intent off the queue; it is null when nothing was
		// started.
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
		// Before any search the empty view stays invisible, so "no results" only appears after a
		// search returns nothing.
		assertEquals(View.INVISIBLE, activity.getListView().getEmptyView().getVisibility());
		// The first-start flag is already stored during launch, before the copy has run.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prev_started", false));

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The copy has not happened yet because the executor is still paused.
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
		// Closing the welcome starts no activity, unlike its rating button.
		assertNull(shadowOf(activity).getNextStartedActivity());

		int dialogs = ShadowDialog.getShownDialogs().size();
		SearchActivity again = started().get();
		// A second launch sees the flag and the existing file, so no new dialog is shown;
		// comparing the shown-dialog counts proves this.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		search(again, "bellum", R.id.btnVokabel);
		// The copied database answers a search, so the copy is complete.
		assertEquals("Krieg", label(row(again, 0), R.id.label_uebersetzung));
	}

	@Test
	public void firstLaunchOutlivesARotation() {
		ActivityController<SearchActivity> controller = launch();
		SearchActivity activity = controller.get();
		Configuration quer = new Configuration(activity.getResources().getConfiguration());
		quer.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Swapping width and height gives a landscape configuration.
		quer.screenWidthDp = quer.screenHeightDp;
		quer.screenHeightDp = quer.smallestScreenWidthDp;
		// Robolectric recreates the activity on a configuration change unless the activity handles
		// the change itself, which assertSame checks below.
		controller.configurationChange(quer);
		// The copy's dialogs stay on the window of the activity that shows them.
		assertSame(activity, controller.get());
		hintergrund.runAll();
		shadowOf(getMainLooper()).idle();
		// The welcome still appears after the rotation, on the same activity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void firstLaunchReportsAFailedCopy() throws IOException {
		// A file where the databases folder belongs makes the copy fail.
		File ordner = RuntimeEnvironment.getApplication().getDatabasePath("lexikon.db").getParentFile();
		// Both calls must succeed, so the databases folder must exist and be empty. A plain file
		// then sits at the folder's path, and the database file cannot be created.
		assertTrue(ordner.delete() && ordner.createNewFile());
		started();
		assertEquals("Datenbankfehler", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void welcomeRatingOpensTheMarket() {
		SearchActivity activity = started().get();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bewerten", welcome.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertMarketOpened(activity);
	}

	@Test
	public void wordSearchShowsMatchingRows() {
		SearchActivity activity = started().get();
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(text(activity, R.id.txtSuche), 0);
		search(activity, "Am", R.id.btnVokabel);
		// Searching hides the soft keyboard that was opened just before.
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(View.GONE, activity.getListView().getEmptyView().getVisibility());
		// "Am" matches four rows because matching ignores case.
		assertEquals(4, activity.getListView().getCount());
		View amare = row(activity, 0);
		assertEquals("amare", label(amare, R.id.label_vokabel));
		assertEquals("amo, amavi, amatum {a-Konjugation}", label(amare, R.id.label_kasten));
		assertEquals("lieben, gern haben", label(amare, R.id.label_uebersetzung));
		// The underline covers the lowercase "am" in the shown word, whatever the case of the
		// typed term.
		assertEquals(List.of("am"), marked(amare, R.id.label_vokabel, UnderlineSpan.class));
		// Result rows are disabled, so tapping them does nothing.
		assertFalse(activity.getListView().getAdapter().isEnabled(0));

		TextView feld = text(activity, R.id.txtSuche);
		feld.setText("vici");
		// Releasing Enter in the field runs a word search. The count is read without idling, so
		// the search happens inside the key handler.
		feld.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, activity.getListView().getCount());
		assertEquals("vincere", label(row(activity, 0), R.id.label_vokabel));
	}

	@Test
	public void translationSearchMarksTheTermRed() {
		SearchActivity activity = started().get();
		search(activity, "Siegen", R.id.btnUebersetzung);
		assertEquals(1, activity.getListView().getCount());
		View row = row(activity, 0);
		assertEquals("vincere", label(row, R.id.label_vokabel));
		// Both occurrences are marked, and the capitalised term "Siegen" matches the lowercase
		// text.
		assertEquals(List.of("siegen", "siegen"), marked(row, R.id.label_uebersetzung, ForegroundColorSpan.class));
		Spanned text = spanned(row, R.id.label_uebersetzung);
		// The first span, at the start of the label, is pure red.
		assertEquals(Color.RED, text.getSpans(0, 6, ForegroundColorSpan.class)[0].getForegroundColor());
	}

	@Test
	public void emptyFieldAndNoMatchAreReported() {
		SearchActivity activity = started().get();
		search(activity, "", R.id.btnVokabel);
		assertEquals("Bitte ein Suchwort eingeben!", ShadowToast.getTextOfLatestToast());
		// An empty term only shows the toast: no adapter is set and the empty view stays hidden.
		assertNull(activity.getListView().getAdapter());
		assertEquals(View.INVISIBLE, activity.getListView().getEmptyView().getVisibility());

		search(activity, "xyz", R.id.btnVokabel);
		assertEquals(0, activity.getListView().getCount());
		TextView keine = (TextView) activity.getListView().getEmptyView();
		assertEquals(View.VISIBLE, keine.getVisibility());
		// A search with no match shows the empty view with the no-results text.
		assertEquals(activity.getString(R.string.keine_ergebnisse), keine.getText().toString());
	}

	@Test
	public void backClearsResultsThenCloses() {
		SearchActivity activity = started().get();
		TextView feld = text(activity, R.id.txtSuche);
		search(activity, "xyz", R.id.btnVokabel);
		// The first back press clears the field, the results and the empty view; only a second
		// press finishes the activity.
		feld.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(activity.getListView().getAdapter());
		assertEquals("", feld.getText().toString());
		assertEquals(View.INVISIBLE, activity.getListView().getEmptyView().getVisibility());
		assertFalse(activity.isFinishing());
		feld.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuRatesTheApp() {
		SearchActivity activity = started().get();
		activity.openOptionsMenu();
		shadowOf(getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem bewerten = menu.getItem(0);
		assertEquals("App im Market bewerten", bewerten.getTitle().toString());
		// Selecting the only menu item is handled and opens the market, like the welcome's rating
		// button.
		assertTrue(menu.performIdentifierAction(bewerten.getItemId(), 0));
		assertMarketOpened(activity);
	}

	@Test
	public void comingBackAfterASearchDoesNotCrash() {
		ActivityController<SearchActivity> controller = started();
		search(controller.get(), "am", R.id.btnVokabel);
		// A full stop and restart cycle after a search must leave the activity running.
		controller.pause().stop().restart().start().resume();
		shadowOf(getMainLooper()).idle();
		assertFalse(controller.get().isFinishing());
		// What Android does with a managed cursor on stop and restart; the rows must come back.
		Cursor treffer = ((CursorAdapter) controller.get().getListAdapter()).getCursor();
		treffer.deactivate();
		assertTrue(treffer.requery());
		assertEquals(4, controller.get().getListView().getCount());
		// From target 14 on, Android throws on restart when an earlier search's managed cursor cannot
		// requery its closed database (Robolectric does not requery managed cursors itself).
		assertTrue(controller.get().getApplicationInfo().targetSdkVersion < 14);
	}

	@Test
	public void kastenNoteIsGreyItalicSmallAndShortKastenHidden() {
		SearchActivity activity = started().get();
		search(activity, "belli", R.id.btnVokabel);
		View bellum = row(activity, 0);
		for (Class<?> kind : List.of(ForegroundColorSpan.class, StyleSpan.class, AbsoluteSizeSpan.class)) {
			// The grey, italic and small styling covers only the braced note, not the principal
			// parts before it.
			assertEquals(List.of("{o-Deklination}"), marked(bellum, R.id.label_kasten, kind));
		}
		assertEquals(List.of("belli"), marked(bellum, R.id.label_kasten, UnderlineSpan.class));
		Spanned text = spanned(bellum, R.id.label_kasten);
		int end = text.length();
		// Reading spans over a zero-width range at the end returns the spans that reach the last
		// character, which is where the note ends.
		assertEquals(Color.rgb(100, 100, 100), text.getSpans(end, end, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(Typeface.ITALIC, text.getSpans(end, end, StyleSpan.class)[0].getStyle());
		AbsoluteSizeSpan klein = text.getSpans(end, end, AbsoluteSizeSpan.class)[0];
		// The size is 12 in dip, so it scales with screen density.
		assertTrue(klein.getSize() == 12 && klein.getDip());

		search(activity, "et", R.id.btnVokabel);
		View et = row(activity, 0);
		// The short kasten of the "et" row is hidden.
		assertEquals(View.GONE, et.findViewById(R.id.label_kasten).getVisibility());
		search(activity, "bellum", R.id.btnVokabel);
		// Reusing the hidden row as convertView must make the label visible again; otherwise a
		// recycled row would keep it hidden.
		View recycled = activity.getListView().getAdapter().getView(0, et, activity.getListView());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.label_kasten).getVisibility());
	}

	@Test
	public void wordAndTranslationSearchLookInTheirOwnColumns() {
		SearchActivity activity = started().get();
		search(activity, "Krieg", R.id.btnVokabel);
		// The German word is not found by word search, and the Latin word is not found by
		// translation search.
		assertEquals(0, activity.getListView().getCount());
		search(activity, "bellum", R.id.btnUebersetzung);
		assertEquals(0, activity.getListView().getCount());
	}
}
