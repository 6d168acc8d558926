/*
 * Works the key/value store through the shared Constant.db instance: a single key is written,
 * read, overwritten and deleted, and each assertion depends on the step before it.
 */
package com.bellera.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellera.android.AppTestCase;
import com.bellera.android.utils.Constant;

import org.junit.Test;

/** The key/value store. */
public class BelleraDBTest extends AppTestCase {

	@Test
	public void insertsReadsReplacesAndDeletes() {
		Constant.db = new BelleraDB(app());
		Constant.db.insertCustomData("name", "Ann");
		assertEquals("Ann", Constant.db.getCustomData("name"));
		// The second insert under the same key must replace the value, and the apostrophes show
		// that quote characters survive being stored.
		Constant.db.insertCustomData("name", "O'Brien's");
		assertEquals("O'Brien's", Constant.db.getCustomData("name"));
		Constant.db.deleteCustomData("name");
		assertNull(Constant.db.getCustomData("name"));
	}
}
