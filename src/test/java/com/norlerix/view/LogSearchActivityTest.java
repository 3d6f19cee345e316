package com.norlerix.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.adapter.LogSearchAdapter;
import com.norlerix.app.AppContext;
import com.norlerix.app.MissCallDataUtil;
import com.norlerix.dindin.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.norlerix.view.MissCallFragmentTest.ME;
import static org.junit.Assert.assertEquals;

public class LogSearchActivityTest extends AppTestBase {

	/** The phone's contacts: PhoneLookup by number answers the name. */
	public static class Contacts extends ContentProvider {
		final Map<String, String> names = new HashMap<String, String>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// The looked-up number is the last segment of the lookup address.
			String name = names.get(uri.getLastPathSegment());
			if (name != null && uri.getPathSegments().get(0).equals("phone_lookup"))
				c.addRow(new Object[] { projection[0].equals(ContactsContract.PhoneLookup._ID) ? (Object) 1 : name });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Reads the wrapped adapter, so the header and footer rows are left out; each row's name or
	 * number is joined with "|".
	 */
	String shown(ListView list) {
		LogSearchAdapter adapter = (LogSearchAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(((TextView) adapter.getView(i, null, list).findViewById(R.id.txtUname)).getText());
		return sb.toString();
	}

	@Test
	public void searchFindsByDigitsOfNumberAndByContactName() throws Exception {
		signIn(ME, "secret1");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).names.put("13700000003", "王小明");
		long now = System.currentTimeMillis();
		server.forwardCall(ME, "13700000003", new Date(now - 60000), "", 0, "");
		server.forwardCall(ME, "13900000002", new Date(now - 120000), "", 0, "");
		server.forwardCall(ME, "15012345678", new Date(now - 180000), "", 0, "");
		// Fetches the three records into local storage before the page opens.
		new MissCallDataUtil((AppContext) app).GetOldMissCall();
		LogSearchActivity page = start(LogSearchActivity.class);
		ListView list = page.findViewById(R.id.lstview);
		EditText key = page.findViewById(R.id.txtKey);
		// While the key is empty, the list stays hidden.
		assertEquals(View.GONE, list.getVisibility());

		key.setText("0000");
		// "0000" matches the first two numbers, newest first, and a known contact shows by name.
		waitFor(() -> shown(list).equals("王小明|13900000002"));
		assertEquals(View.VISIBLE, list.getVisibility());
		key.setText("5678");
		waitFor(() -> shown(list).equals("15012345678"));
		key.setText("小明");
		waitFor(() -> shown(list).equals("王小明"));

		// Position 1 is the first result, because the list's header sits at 0.
		list.performItemClick(null, 1, 1);
		Intent open = nextStarted(page);
		assertEquals(MissCallDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("13700000003", open.getStringExtra("CallInTel"));
		assertEquals("王小明", open.getStringExtra("UserName"));
		key.setText("");
		// Clearing the key hides the list again.
		assertEquals(View.GONE, list.getVisibility());
	}
}
