/*
 * Exercises FootprintManager alone: storing arrays of footprints, finding them by category with a
 * chosen sort, keyword search through getCursorSortBy, duplicate checks by name and time, and
 * limited queries. Footprints come from a small builder, and cursors are closed in finally or
 * through count, so none stays open.
 */
package com.htc.android.footprints.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FootprintManagerTest {
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
    }

    /**
     * Sets only the name, the category, the creation time and an address made from the name; other
     * fields keep their defaults.
     */
    static Footprint footprint(String name, String category, long time) {
        Footprint f = new Footprint();
        f.mName = name;
        f.mCategory = category;
        f.mCreateTime = time;
        f.mAddr = name + " street";
        return f;
    }

    @Test
    public void addedFootprintsAreFoundByCategoryAndKeyword() {
        manager.addFootprint(new Footprint[] { footprint("Blue Cafe", "dining", 1000), footprint("Book Shop", "shopping", 2000),
                footprint("Corner Bistro", "dining", 3000) });

        // "create_time desc" puts Corner Bistro (3000) before Blue Cafe (1000); Book Shop is
        // shopping and is left out.
        ArrayList<Footprint> dining = manager.findFootprintByCategory("dining", "create_time desc");
        assertEquals(2, dining.size());
        assertEquals("Corner Bistro", dining.get(0).mName);
        // The all-category keyword matches every footprint, so all three come back.
        assertEquals(3, manager.findFootprintByCategory(Category.getAllCategory(context).mKeyword, null).size());

        // Lower-case "book" finds "Book Shop", so the keyword match ignores case.
        android.database.Cursor c = manager.getCursorSortBy(Category.getAllCategory(context).mKeyword, "book", "name");
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Book Shop", c.getString(c.getColumnIndexOrThrow("name")));
        } finally {
            c.close();
        }
    }

    /**
     * Returns the row count and closes the cursor, so each search check fits in one expression.
     */
    private int count(android.database.Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void searchTakesWildcardsLiterallyAndMatchesWordStarts() {
        manager.addFootprint(new Footprint[] { footprint("50% Off", "shopping", 1000), footprint("500 Club", "leisure", 2000),
                footprint("Old Town_Hall", "other", 3000) });
        // "50%" finds only "50% Off" and not "500 Club", so % is matched as a plain character; an
        // empty category, like the null on the next line, applies no filter.
        assertEquals(1, count(manager.getCursorSortBy("", "50%", null)));
        // "town_" finds "Old Town_Hall": the underscore is literal, and "Town" starts a word after
        // the space.
        assertEquals(1, count(manager.getCursorSortBy(null, "town_", null)));
        assertEquals("the middle of a word does not match", 0, count(manager.getCursorSortBy(null, "own", null)));
        // 500 Club matches the keyword but is leisure, so the shopping filter removes it.
        assertEquals(0, count(manager.getCursorSortBy("shopping", "club", null)));
    }

    @Test
    public void aFootprintExistsByNameAndTimeAndImportsSkipKnownTimes() {
        manager.addFootprint(footprint("Gate", "other", 1000));
        // The same name and time with a different category still counts as existing.
        assertEquals(true, manager.isExistFootprint(footprint("Gate", "leisure", 1000)));
        assertEquals(false, manager.isExistFootprint(footprint("Gate", "other", 1001)));
        // Renamed shares time 1000 with Gate and the nameless one is not stored, so only New is
        // added, leaving Gate and New.
        manager.addNonDuplicatedFootprint(new Footprint[] { footprint("Renamed", "other", 1000), footprint("New", "other", 2000),
                footprint("", "other", 3000) });
        assertEquals(2, manager.findFootprintByCategory(null, null).size());
    }

    @Test
    public void queriesKeepTheirSortAndALimitNeedsNone() {
        // Queries the category provider directly with its own sort; descending by keyword puts
        // shopping first.
        android.database.Cursor c = context.getContentResolver().query(CategoryProvider.CategoryColumns.CONTENT_URI, null, null, null,
                "keyword desc");
        try {
            c.moveToFirst();
            assertEquals("shopping", c.getString(c.getColumnIndexOrThrow("keyword")));
        } finally {
            c.close();
        }
        manager.addFootprint(new Footprint[] { footprint("A", "other", 1000), footprint("B", "other", 2000), footprint("C", "other", 3000) });
        // A limit of 2 with no sort still cuts three rows to two.
        assertEquals(2, count(manager.findFootprintCursorByCategory(null, null, 2)));
    }
}
