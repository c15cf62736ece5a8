/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each thread keeps its own
 * in-transaction flag.
 */
package com.mivorio.dev137436.app216468;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
