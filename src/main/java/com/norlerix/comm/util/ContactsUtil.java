package com.norlerix.comm.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * 通讯录帮助类
 */
public class ContactsUtil {

	/**
	 * 按号码取联系人头像，没有时返回null
	 */
	public static Bitmap GetHeaderByTel(Context context, String tel) {
		Bitmap bitmap = null;
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = lookup(cr, tel, ContactsContract.PhoneLookup._ID);
			// When several contacts share the number, only the first row is used.
			if (cursor != null && cursor.moveToFirst()) {
				long contactId = cursor.getLong(0);
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
				if (is != null) {
					try {
						bitmap = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bitmap;
	}

	/**
	 * 按号码取联系人姓名，没有时返回null
	 */
	public static String GetDisplayNameByTel_2(Context context, String tel) {
		String name = null;
		Cursor cursor = null;
		try {
			cursor = lookup(context.getContentResolver(), tel, ContactsContract.PhoneLookup.DISPLAY_NAME);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return name;
	}

	private static Cursor lookup(ContentResolver cr, String tel, String column) {
		// An empty number returns a null cursor, which the callers treat as no match.
		if (StringUtil.isEmpty(tel)) {
			return null;
		}
		// Uri.encode makes the whole number a single path segment, so characters such as '+', '#'
		// or '/' cannot break the lookup URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(tel));
		return cr.query(uri, new String[] { column }, null, null, null);
	}
}
