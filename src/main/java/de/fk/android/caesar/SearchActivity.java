package de.fk.android.caesar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class SearchActivity extends ListActivity {
	/**
	 * Menu item id for the store rating entry.
	 */
	static final int MARKET = Menu.FIRST + 0;
	
	/** Anfang Oberflächen-Objekte **/
	private TextView txtSuche;

	private Button btnVokabel;

	private Button btnUebersetzung;
	
	private TextView empty;

	/** Ende Oberflächen-Obekte **/

	/** Database of the shown results; it stays open while the list's managed cursor may requery. */
	private DataBaseHelper datenbank;

	/** Beginn Button-Listener **/
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		// Both buttons share this listener; the translation button's id selects translation
		// search, any other view searches the word.
		public void onClick(View v) {
			// Input of only spaces counts as empty, as the search trims it.
			if (txtSuche.getText().toString().trim().equals("")) {
				PopUp("Bitte ein Suchwort eingeben!");
			} else{
				// The empty view stays hidden until the first search, so no "no results" text
				// shows at start.
				empty.setVisibility(View.VISIBLE);
				// Tastatur ausblenden
				hideSoftKeyboard();

				String suchstring = txtSuche.getText().toString().trim();
				boolean uebersetzung = false;

				if (v.getId() == R.id.btnUebersetzung) {
					uebersetzung = true;
				}
				
				// The previous search's database is closed only now that its results are replaced.
				if (datenbank != null) {
					try{
						datenbank.close();
					}catch (SQLException sqle) {
						throw sqle;
					}
				}
				datenbank = new DataBaseHelper(SearchActivity.this);
				
				try {
					// createDataBase runs on every search before opening; an IOException only
					// shows a toast and the open is still attempted.
					datenbank.createDataBase();
				} catch (IOException e) {
					PopUp("Datenbankfehler");
				}
				
				try {
					datenbank.openDataBase();
				} catch (SQLException sqle) {
					throw sqle;
				}
				
				Cursor c = datenbank.dbQuery(suchstring, uebersetzung);
				// The activity manages the cursor's lifecycle together with its own.
				startManagingCursor(c);
				// Array mit Spalten-Namen
				String[] from = new String[] {"vokabel", "kasten", "uebersetzung" };
				// Layout-Ressourcen in die die Daten in der ListView eingesetzt
				// werden sollen
				int[] to = new int[] { R.id.label_vokabel, R.id.label_kasten, R.id.label_uebersetzung};

				// Custom-Adapter erstellen und zuordnen
				LexikonAdapter adapter = new LexikonAdapter(SearchActivity.this,
						R.layout.listitem, c, from, to, uebersetzung, suchstring);
				setListAdapter(adapter);
				getListView().setSelected(true);
			}
		}
	};
	/** Ende Button-Listener **/

	/** Beginn Textfeld-Listener **/
	private View.OnKeyListener txtSucheOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Bei Enter-Klick wird der "Suche Vokabel" Button betaetigt
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				btnVokabel.performClick();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
				if(getListView().getAdapter()==null){
					finish();
				} else {
					getListView().setAdapter(null);
					txtSuche.setText("");
					empty.setVisibility(View.INVISIBLE);
				}
				return true;
			}
			return false;
		}
	};

	/** Ende Textfeld-Listener **/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Beginn Textfeld mit Event-Listener verknuepfen
		txtSuche = (TextView) findViewById(R.id.txtSuche);
		txtSuche.setOnKeyListener(txtSucheOnKeyListener);
		txtSuche.setText("");
		// Ende Textfeld

		// Beginn Buttons mit Event-Listener verknuepfen
		btnVokabel = (Button) findViewById(R.id.btnVokabel);
		btnVokabel.setOnClickListener(btnOnClickListener);

		btnUebersetzung = (Button) findViewById(R.id.btnUebersetzung);
		btnUebersetzung.setOnClickListener(btnOnClickListener);
		// Ende Buttons

		// Ergebnisanzeige
		empty = (TextView) getListView().getEmptyView();
		empty.setVisibility(View.INVISIBLE);
		
		Log.e("Caesar","oncreate");
		
		// Willkommenstext
		// Initialisiere preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// Ueberpruefe ob die App schon mal gestartet wurde
		boolean previouslyStarted = prefs.getBoolean("prev_started", false);
		// The flag is committed before the copy starts, so this branch runs only on the first
		// launch, whatever the task's result.
		if (!previouslyStarted) {
			// App wurde noch nicht aufgerufen
			// Speichere in den Einstellungen dass die App nun aufgerufen wurde
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("prev_started", Boolean.TRUE);
			edit.commit();
			// Datenbank kopieren, danach folgt der Willkommenstext
			CreateDatabaseTask datenbankanlegen = new CreateDatabaseTask();
			datenbankanlegen.execute();
		}
		//Ende Willkommensalert
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (datenbank != null) {
			datenbank.close();
		}
	}

	/** Funktionen zum Anzeigen von Fehlermeldungen **/
	// PopUp-Fenster
	private void PopUp(String nachricht) {
		Toast.makeText(this, nachricht, Toast.LENGTH_SHORT).show();
	}

	private void hideSoftKeyboard() {
		  InputMethodManager inputManager =
		        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		  // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
		  inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
		      InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/** Ende der Funktinen **/
	
	/** Beginn Options Menu**/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.e("","OPTIONSMENU");
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, MARKET, 0, "App im Market bewerten")
        .setIcon(android.R.drawable.ic_menu_edit);
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	    case MARKET:
	    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
	    			Uri.parse("market://details?id=de.fk.android.caesar"));
	    	startActivity(goToMarket);
	        return true;
	    }
	    // Any other item is left unhandled.
	    return false;
	}
	/** Ende Options Menu **/

	private class CreateDatabaseTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			Log.e("Caesar","existiert noch nicht.");
			// The progress dialog is indeterminate and stays up until onPostExecute dismisses it
			// on the UI thread.
			dialog = ProgressDialog.show(SearchActivity.this, "",
					"Datenbank wird kopiert. Bitte warten...", true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			DataBaseHelper datenbank = new DataBaseHelper(SearchActivity.this);
			Boolean success = false;

			try {
				datenbank.createDataBase();
				success = true;
			} catch (IOException e) {
				// Reported in onPostExecute: a toast needs the UI thread.
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The welcome alert is shown whatever doInBackground returned.
			dialog.dismiss();
			if (!result) {
				PopUp("Datenbankfehler");
			}
			// Das PopUp Fenster anlegen
			final AlertDialog welcomeAlert = new AlertDialog.Builder(
					SearchActivity.this).create();
			// Und mit Leben fuellen (Titel, Inhalt etc.)
			welcomeAlert.setTitle("Latein Wörterbuch");
			welcomeAlert.setIcon(R.drawable.icon);
			welcomeAlert.setCancelable(true);
			welcomeAlert
					.setMessage("Willkommen beim CAESAR Latein Wörterbuch! Du kannst jetzt blitzschnell Vokabeln nachschlagen, auch ohne Internetverbindung! \n\nÄnderungen in Version 1.2: \n-Neues Layout \n-Fehlerhafte Stammformen korrigiert \n\nMöchtest du die Weiterentwicklung des Wörterbuches unterstützen? Dann schreibe eine Bewertung im Android Market!");
			welcomeAlert.setButton("Bewerten",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
									Uri.parse("market://details?id=de.fk.android.caesar"));
							startActivity(goToMarket);
						}
					});
			welcomeAlert.setButton2("Schließen",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// "Schließen" only cancels the alert; nothing else is stored.
							welcomeAlert.cancel();
						}
					});
			welcomeAlert.show();
		}
	}
}
