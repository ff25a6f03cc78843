// Stand-in for the Firebase init provider: keeps the application context for the other Firebase
// stand-ins, which are called without a Context. The host creates providers before anything else.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

	private static Context appContext;

	/** The application context, or null before the provider was created. */
	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public boolean onCreate() {
		appContext = getContext().getApplicationContext();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
