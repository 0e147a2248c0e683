/*
 * Lets the user pick one phone number from the device's contacts, narrowing the list by name as
 * they type, and hands that number back to the activity that started it. onCreate builds a
 * two-line list adapter with no data yet and fills it through show_contacts with an empty filter.
 * After every edit of the search box, show_contacts runs the query again. Tapping a row puts the
 * row's number in the "var1" extra with RESULT_OK and finishes.
 */
package com.raldeza.gramitch.zadwizdriverapp2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class srch_contact extends AppCompatActivity {
    /**
     * Created in onCreate before the first show_contacts call, because show_contacts swaps this
     * adapter's cursor and would fail on null.
     */
    SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srch_contact);
        ListView list = (ListView) findViewById(R.id.contacts);
        // The adapter starts with no cursor and maps DISPLAY_NAME to the first text line and
        // NUMBER to the second; flag 0 turns off automatic requery, so only show_contacts
        // refreshes the rows.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        // An empty name gives the pattern "%%", which matches every contact that has a display
        // name.
        show_contacts("");
        EditText search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                show_contacts(s.toString());
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter, the item at a position is the shared cursor already moved
                // to that row, so the number is read straight from it.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("var1", c.getString(c.getColumnIndexOrThrow(Phone.NUMBER)));
                // Leaving by back never reaches this line, so the caller gets Android's default
                // RESULT_CANCELED with no intent.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    void show_contacts(String name) {
        // The typed text is wrapped in wildcards, so "bo" becomes "%bo%" and matches "Bob Roy".
        // _ID is in the projection because a cursor adapter needs an "_id" column. changeCursor
        // closes the cursor it replaces.
        adapter.changeCursor(getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER},
                Phone.DISPLAY_NAME + " LIKE ?", new String[]{"%" + name + "%"}, Phone.DISPLAY_NAME));
    }
}
