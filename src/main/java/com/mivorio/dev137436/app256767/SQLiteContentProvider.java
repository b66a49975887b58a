/*
 * Gives subclasses a writable SQLite database and wraps their insert, update and delete
 * implementations so each commits as a unit and then notifies observers. A per-thread flag set by
 * applyBatch makes the calls that super.applyBatch makes on the same thread run inside the batch
 * transaction and skip their own notification. onCreate must run first, since it obtains the open
 * helper every other method uses.
 */
package com.mivorio.dev137436.app256767;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ContentProvider over one SQLite database. Each insert, update and delete runs in a
 * transaction of its own; a batch runs all its operations in one. Observers of the changed URIs
 * are told once the transaction is committed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Per-thread, so a batch on one thread does not change how single calls on other threads are
	 * wrapped.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
	private SQLiteOpenHelper openHelper;

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	protected abstract Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values);

	protected abstract int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs);

	protected abstract int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

	@Override
	public boolean onCreate() {
		openHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected final SQLiteOpenHelper getDatabaseHelper() {
		return openHelper;
	}

	/**
	 * Boolean.TRUE.equals treats the null seen on a thread that never ran a batch as false.
	 */
	private boolean isInTransaction() {
		return Boolean.TRUE.equals(inTransaction.get());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		if (isInTransaction()) {
			return insertInTransaction(db, uri, values);
		}
		Uri result;
		// If insertInTransaction throws, endTransaction runs without setTransactionSuccessful, the
		// work is rolled back, the exception propagates and no change is notified.
		db.beginTransaction();
		try {
			result = insertInTransaction(db, uri, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		if (isInTransaction()) {
			return updateInTransaction(db, uri, values, selection, selectionArgs);
		}
		int count;
		db.beginTransaction();
		try {
			count = updateInTransaction(db, uri, values, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Unlike insert, update and delete notify only when at least one row changed.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		if (isInTransaction()) {
			return deleteInTransaction(db, uri, selection, selectionArgs);
		}
		int count;
		db.beginTransaction();
		try {
			count = deleteInTransaction(db, uri, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * All operations commit together or, when one throws, none does.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		ContentProviderResult[] results;
		db.beginTransaction();
		inTransaction.set(Boolean.TRUE);
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			// Cleared in finally so later single calls on this thread open their own transactions
			// again, even after a failed batch.
			inTransaction.set(Boolean.FALSE);
			db.endTransaction();
		}
		// One notification per distinct URI, in first-seen order: three operations on the same URI
		// give one notifyChange. Every operation's URI counts, whatever rows it touched.
		Set<Uri> changed = new LinkedHashSet<Uri>();
		for (ContentProviderOperation operation : operations) {
			changed.add(operation.getUri());
		}
		for (Uri uri : changed) {
			notifyChange(uri);
		}
		return results;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
