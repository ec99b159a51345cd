/*
 * Tests of the DataBaseManager singleton on a Robolectric database. Before each test, open resets
 * the static instance, checks that a query before init throws, calls init and inserts rows a=1 and
 * b=2; after each test the database is closed. Each test uses one group of the manager's methods,
 * often in both its ContentValues form and its raw-SQL form, and checks the table through rows,
 * which prints it in id order.
 */
package com.tormerix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerix.database.exception.BwDatabaseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

/** Runs on database.xml's table record (id, name, value), holding a=1 and b=2 before each test. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {
    private DataBaseManager db;

    @Before
    public void open() throws Exception {
        // Clearing the static instance gives each test a new, uninitialised manager instead of the
        // last test's closed one.
        DataBaseManager.instance = null;
        db = DataBaseManager.getInstance();
        assertThrows(BwDatabaseException.class, () -> db.queryAll("record"));
        db.init(RuntimeEnvironment.getApplication());
        // insertData returns the new row's id: 1 for the first row here, and 3 for a third row
        // later.
        assertEquals(1, db.insertData("record", row("a", "1")));
        db.insertData("record", row("b", "2"));
    }

    @After
    public void close() throws Exception {
        db.closeDB();
    }

    private static ContentValues row(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("value", value);
        return cv;
    }

    /** name=value of each row, in id order. */
    private String rows() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.queryDataToCusor("select name, value from record order by id", null)) {
            // There is no moveToFirst, because queryDataToCusor returns its cursor already on the
            // first row; on an empty result isAfterLast is true at once, and the loop appends
            // nothing.
            for (; !c.isAfterLast(); c.moveToNext()) {
                sb.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
            }
        }
        // trim drops the last space, so an empty table gives "".
        return sb.toString().trim();
    }

    @Test
    public void insertTakesContentValuesOrSql() throws Exception {
        assertEquals(3, db.insertData("record", row("c", "3")));
        db.insertData("insert into record (name, value) values ('d', '4')");
        assertEquals("a=1 b=2 c=3 d=4", rows());
    }

    @Test
    public void updateTakesContentValuesOrSql() throws Exception {
        // updataData returns the number of rows changed.
        assertEquals(1, db.updataData("record", row("a", "10"), "name = ?", new String[]{"a"}));
        db.updateData("update record set value = '20' where name = 'b'");
        assertEquals("a=10 b=20", rows());
    }

    @Test
    public void deleteTakesAWhereClauseOrSql() throws Exception {
        assertEquals(1, db.deleteData("record", "name = ?", new String[]{"a"}));
        db.insertData("record", row("c", "3"));
        db.deleteData("delete from record where name = 'b'");
        assertEquals("c=3", rows());
    }

    @Test
    public void queriesComeBackOnTheirFirstRow() throws Exception {
        try (Cursor c = db.queryDataToCusor("select value from record where name = ?", new String[]{"b"})) {
            assertEquals("2", c.getString(0));
        }
        try (Cursor c = db.queryBy("record", "value > '1'")) {
            assertEquals(1, c.getCount());
            assertEquals("b", c.getString(c.getColumnIndex("name")));
        }
        try (Cursor c = db.queryAll("record")) {
            assertEquals(2, c.getCount());
            // Column 1 is name, since queryAll returns the record columns in the order id, name,
            // value.
            assertEquals("a", c.getString(1));
        }
    }

    @Test
    public void countByCountsTheMatchingRows() throws Exception {
        db.insertData("record", row("ab", "3"));
        // like 'a%' matches a and ab but not b.
        assertEquals(2, db.getCountBy("record", "name like 'a%'"));
    }

    @Test
    public void countByClosesItsCursor() throws Exception {
        // A cursor that is never closed adds a CloseGuard error, so an unchanged count shows that
        // getCountBy closed its cursor.
        int open = ShadowCloseGuard.getErrors().size();
        db.getCountBy("record", "name = 'a'");
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void dropTableRemovesOnlyThatTable() throws Exception {
        db.execSQL("create table item (code text)");
        db.dropTable("record");
        // Dropping a table that is already gone must not throw.
        db.dropTable("record");
        try (Cursor c = db.queryDataToCusor("select name from sqlite_master where name in (?, ?)",
                new String[]{"record", "item"})) {
            assertEquals(1, c.getCount());
            assertEquals("item", c.getString(0));
        }
    }

    @Test
    public void deleteAllEmptiesTheTable() throws Exception {
        db.deleteAll("record");
        assertEquals("", rows());
    }

    @Test
    public void closeEndsTheManager() throws Exception {
        db.closeDB();
        assertFalse(DataBaseManager.getInstance().isInit());
        // A closed manager returns 0 from insertData and null from queryAll instead of throwing,
        // unlike one that was never initialised.
        assertEquals(0, db.insertData("record", row("c", "3")));
        assertEquals(null, db.queryAll("record"));
    }
}
