package com.mivorio.dev137436.app256767;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Each thread sees its own value, which is null until that thread sets it.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
