/*
 * Checks the Uno id-to-alias table round trip. A row inserted by id is found by that id, is absent
 * under another id, can be updated through the row id returned by insert, and is then found by its
 * new alias.
 */
package com.renbevik.dhvac.unosense.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MappingDatabaseTest {

    @Test
    public void insertsFindsByIdAndUpdatesARow() {
        MappingDatabase db = new MappingDatabase(RuntimeEnvironment.getApplication()).open();
        ContentValues values = new ContentValues();
        values.put("id", "123AB1234567");
        values.put("alias", "Lobby");
        // The row id returned by insert is what update later takes to find the row.
        long rowId = db.insert(values);

        Cursor found = db.queryById("123AB1234567");
        assertTrue(found.moveToFirst());
        assertEquals("Lobby", db.getAlias(found));
        // An id that was never inserted yields an empty cursor, not an exception.
        assertFalse(db.queryById("other").moveToFirst());

        values.put("alias", "Office");
        assertTrue(db.update(rowId, values));
        Cursor byAlias = db.queryByAlias("Office");
        assertTrue(byAlias.moveToFirst());
        assertEquals("123AB1234567", db.getId(byAlias));
        // Only the one updated row carries that alias.
        assertEquals(1, byAlias.getCount());
        db.close();
    }
}
