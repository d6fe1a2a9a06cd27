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

        ArrayList<Footprint> dining = manager.findFootprintByCategory("dining", "create_time desc");
        assertEquals(2, dining.size());
        assertEquals("Corner Bistro", dining.get(0).mName);
        assertEquals(3, manager.findFootprintByCategory(Category.getAllCategory(context).mKeyword, null).size());

        android.database.Cursor c = manager.getCursorSortBy(Category.getAllCategory(context).mKeyword, "book", "name");
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Book Shop", c.getString(c.getColumnIndexOrThrow("name")));
        } finally {
            c.close();
        }
    }
}
