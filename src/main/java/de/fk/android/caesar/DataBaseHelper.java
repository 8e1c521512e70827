/*
 * Callers must run createDataBase, then openDataBase, then dbQuery and close, because those last
 * two use datenbank, which only openDataBase assigns.
 */
package de.fk.android.caesar;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the dictionary: copies the database shipped in the assets to the app's database path
 * once, then opens it read-only and searches it.
 */
public class DataBaseHelper {
	private static final String DB_NAME = "lexikon.db";

	private final Context context;

	private SQLiteDatabase datenbank;

	public DataBaseHelper(Context context) {
		this.context = context;
	}

	/** Kopiert die Datenbank aus den Assets, falls sie noch nicht angelegt ist. */
	public void createDataBase() throws IOException {
		File ziel = context.getDatabasePath(DB_NAME);
		if (ziel.exists()) {
			return;
		}
		// On a fresh install the databases folder may not exist yet. The result of mkdirs is not
		// checked, so a failure only surfaces when FileOutputStream cannot open the target.
		ziel.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(DB_NAME);
		OutputStream out = new FileOutputStream(ziel);
		try {
			byte[] puffer = new byte[8192];
			int gelesen;
			// read returns -1 at end of stream, and the loop also stops if a read returns 0.
			while ((gelesen = in.read(puffer)) > 0) {
				out.write(puffer, 0, gelesen);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	public void openDataBase() throws SQLException {
		datenbank = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
	}

	/** Rows whose word or Kasten holds the term, or whose translation does. */
	public Cursor dbQuery(String suchstring, boolean uebersetzung) {
		// The % on both sides makes LIKE match the term anywhere in a column. For example, "Am"
		// becomes "%Am%", and since SQLite's LIKE ignores ASCII case it matches "amare". The term
		// is a bind argument, but a % or _ inside it still acts as a wildcard.
		String muster = "%" + suchstring + "%";
		String abfrage = "SELECT _id, vokabel, kasten, uebersetzung FROM lexikon WHERE ";
		// Translation search looks only at uebersetzung, while word search looks at vokabel and
		// kasten, so a term found in one column is not found by the other button.
		if (uebersetzung) {
			return datenbank.rawQuery(abfrage + "uebersetzung LIKE ?", new String[] { muster });
		}
		return datenbank.rawQuery(abfrage + "vokabel LIKE ? OR kasten LIKE ?",
				new String[] { muster, muster });
	}

	public void close() {
		datenbank.close();
	}
}
