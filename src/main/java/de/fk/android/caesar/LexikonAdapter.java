/*
 * Binds each cursor row of a word list to one list item holding three labels: the word, the
 * "kasten" text and the translation. The constructor keeps the layout and a lower-cased search
 * string, newView inflates that layout without attaching it, and bindView fills the labels and
 * marks matches. The uebersetzung flag decides where marks go: if false, the first match in the
 * word and in kasten is underlined; if true, every match in the translation turns red. A search
 * string of "%" marks nothing, and no row can be clicked.
 */
package de.fk.android.caesar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class LexikonAdapter extends SimpleCursorAdapter
{
	private int layout;
	private String suchstring;
	private boolean uebersetzung;

	public LexikonAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, boolean uebersetzung, String suchstring)
	{
		super(context, layout, c, from, to);
		this.layout = layout;
		// Lower-cased once here, so that bindView only has to lower-case the column text before
		// comparing.
		this.suchstring = suchstring.toLowerCase();
		this.uebersetzung = uebersetzung;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(this.layout, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{

		// Spaltenwerte auslesen
		String vokabel = cursor
				.getString(cursor.getColumnIndex("vokabel"));
		String kasten = cursor
				.getString(cursor.getColumnIndex("kasten"));
		String uebersetzung = cursor
				.getString(cursor.getColumnIndex("uebersetzung"));

		// Vokabel
		TextView label_vokabel = (TextView) view.findViewById(R.id.label_vokabel);
		if (label_vokabel != null)
		{
			label_vokabel.setText(vokabel);
		}
		// Only the first match is underlined; word and search string are compared in lower case.
		if (!this.uebersetzung && !suchstring.equals("%")
				&& vokabel.toLowerCase().indexOf(suchstring) != -1)
		{
			// The text is set as SPANNABLE so that getText can be cast to Spannable and take
			// spans.
			label_vokabel.setText(vokabel, TextView.BufferType.SPANNABLE);
			Spannable WordtoSpan = (Spannable) label_vokabel.getText();
			WordtoSpan.setSpan(
					new UnderlineSpan(),
					vokabel.toLowerCase().indexOf(suchstring), vokabel
							.toLowerCase().indexOf(suchstring)
							+ suchstring.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			label_vokabel.setText(WordtoSpan);
		}

		// Kasten
		TextView label_kasten = (TextView) view.findViewById(R.id.label_kasten);
		if (label_kasten != null)
		{
			label_kasten.setText(kasten);
		}
		// A kasten of zero or one character hides the label entirely.
		if (kasten.length() <= 1)
		{
			label_kasten.setVisibility(View.GONE);
		}
		else
		{
			label_kasten.setVisibility(View.VISIBLE);
			label_kasten.setText(kasten, TextView.BufferType.SPANNABLE);
			Spannable WordtoSpan = (Spannable) label_kasten.getText();

			// Everything from the first '{' to the end is drawn grey, italic and 12dp; for "abc
			// {x}" that is indices 4 to 7.
			if (kasten.indexOf('{') != -1)
			{
				WordtoSpan.setSpan(
						new ForegroundColorSpan(Color.rgb(100, 100, 100)),
						kasten.indexOf('{'), kasten.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				WordtoSpan.setSpan(new StyleSpan(Typeface.ITALIC),
						kasten.indexOf('{'), kasten.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				WordtoSpan.setSpan(new AbsoluteSizeSpan(12, true),
						kasten.indexOf('{'), kasten.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (!this.uebersetzung && !suchstring.equals("%")
					&& kasten.toLowerCase().indexOf(suchstring) != -1)
			{
				WordtoSpan
						.setSpan(
								new UnderlineSpan(),
								kasten.toLowerCase().indexOf(suchstring),
								kasten.toLowerCase().indexOf(suchstring)
										+ suchstring.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			label_kasten.setText(WordtoSpan);
		}

		// Uebersetzung
		TextView label_uebersetzung = (TextView) view.findViewById(R.id.label_uebersetzung);
		if (label_uebersetzung != null)
		{
			label_uebersetzung.setText(uebersetzung);
		}
		if (this.uebersetzung && !suchstring.equals("%"))
		{
			label_uebersetzung.setText(uebersetzung, TextView.BufferType.SPANNABLE);
			// position starts at -1 so the first search begins at index 0, and lastposition starts
			// at -2 so the loop runs at least once.
			int position = -1;
			int lastposition = -2;
			Spannable WordtoSpan = (Spannable) label_uebersetzung.getText();
			// Alle Vorkommen des Suchworts rot markieren
			while(lastposition < position){
				lastposition = position;
				position = uebersetzung.toLowerCase().indexOf(suchstring, lastposition+1);
				if(position != -1){
					WordtoSpan.setSpan(
							new ForegroundColorSpan(Color.RED), 
							position, position + suchstring.length(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
							);
				}
			}
			label_uebersetzung.setText(WordtoSpan);
		}
	}

	/**
	 * Every row reports itself disabled, so list items cannot be selected or clicked.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}
}
