/*
 * Stand-in for the phone vendor's framework class com.htc.preference.HtcPreferenceActivity: it
 * reads a preference screen from XML (elements named after these classes, with android:key,
 * android:title and android:summary) and shows it in the layout's android:id/list. A click
 * toggles a check box first, then reaches onPreferenceTreeClick.
 */
package com.htc.preference;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;

public class HtcPreferenceActivity extends Activity {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private HtcPreferenceScreen mScreen;

    public void addPreferencesFromResource(int preferencesResId) {
        mScreen = new HtcPreferenceScreen();
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Nested screen tags are skipped, so their children join this one flat list. Every
                // other start tag, a category included, becomes a row. The platform's
                // PreferenceActivity opens a nested screen as a page of its own instead.
                if (type != XmlPullParser.START_TAG || parser.getName().endsWith("HtcPreferenceScreen")) continue;
                HtcPreference p = parser.getName().endsWith("HtcCheckBoxPreference")
                        ? new HtcCheckBoxPreference() : new HtcPreference();
                p.mKey = parser.getAttributeValue(ANDROID_NS, "key");
                p.mTitle = text(parser, "title");
                p.mSummary = text(parser, "summary");
                mScreen.mPreferences.add(p);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read preferences " + preferencesResId, e);
        } finally {
            parser.close();
        }
        final ListView list = (ListView) findViewById(android.R.id.list);
        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return mScreen.getPreferenceCount();
            }

            public Object getItem(int position) {
                return mScreen.getPreference(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return mScreen.getPreference(position).createView(HtcPreferenceActivity.this);
            }
        };
        for (HtcPreference p : mScreen.mPreferences) {
            p.mOnChanged = new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            };
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HtcPreference p = mScreen.getPreference(position);
                p.onClick();
                onPreferenceTreeClick(mScreen, p);
            }
        });
    }

    private CharSequence text(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? getText(id) : parser.getAttributeValue(ANDROID_NS, name);
    }

    public HtcPreferenceScreen getPreferenceScreen() {
        return mScreen;
    }

    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen, HtcPreference preference) {
        return false;
    }
}
