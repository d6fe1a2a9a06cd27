/*
 * Stand-in for the phone vendor's framework class com.htc.widget.TabSwitchHost: a row of tab
 * indicators above one content area. Each tab has a tag, a label with its icons and a content
 * factory; a factory may hand back the same view for several tabs.
 */
package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Keeps tabs in the order they were added and switches between them by index: clicking an
 * indicator selects the index it had when added, and the first tab added is shown at once. A tab's
 * content is made by its factory only when the tab is first selected, then kept, hidden and shown
 * again. The listener hears onTabBeforeChange only when some tab was already shown, and
 * onTabChanged after the switch. clearAllTabs goes back to no tab, so the next addTab is selected.
 */
public class TabSwitchHost extends LinearLayout {

    public interface TabContentFactory {
        View createTabContent(String tag);
    }

    public interface OnTabChangeSpecialListener {
        void onTabChanged(String tabId);

        void onTabBeforeChange(String nextTabId);
    }

    public class TabSpec {
        private final String mTag;
        private CharSequence mLabel;
        private Drawable mIcon;
        private Drawable mSelectedIcon;
        private TabContentFactory mFactory;
        private View mContent;
        private TextView mIndicator;

        private TabSpec(String tag) {
            mTag = tag;
        }

        /** The inverse icon marks the selected tab; the overlay (map pin) icon is not shown here. */
        public TabSpec setIndicator(CharSequence label, Drawable icon, Drawable inverseIcon, Drawable overlayIcon) {
            mLabel = label;
            mIcon = icon;
            mSelectedIcon = inverseIcon;
            return this;
        }

        public TabSpec setContent(TabContentFactory factory) {
            mFactory = factory;
            return this;
        }

        public String getTag() {
            return mTag;
        }
    }

    private final LinearLayout mTabStrip;
    private final FrameLayout mContent;
    private final ArrayList<TabSpec> mTabs = new ArrayList<TabSpec>();
    private int mCurrentTab = -1;
    private OnTabChangeSpecialListener mListener;

    public TabSwitchHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    public void addTab(final TabSpec spec) {
        final int index = mTabs.size();
        TextView indicator = new TextView(getContext());
        indicator.setText(spec.mLabel);
        indicator.setGravity(Gravity.CENTER);
        indicator.setTag(spec.mTag);
        indicator.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        spec.mIndicator = indicator;
        mTabs.add(spec);
        mTabStrip.addView(indicator, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        showIcon(spec, false);
        if (mCurrentTab == -1) {
            setCurrentTab(0);
        }
    }

    private void showIcon(TabSpec spec, boolean selected) {
        Drawable icon = selected && spec.mSelectedIcon != null ? spec.mSelectedIcon : spec.mIcon;
        spec.mIndicator.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        spec.mIndicator.setSelected(selected);
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public String getCurrentTabTag() {
        return mCurrentTab < 0 ? null : mTabs.get(mCurrentTab).mTag;
    }

    /** An index out of range, or the tab already shown, changes nothing. */
    public void setCurrentTab(int index) {
        if (index < 0 || index >= mTabs.size() || index == mCurrentTab) {
            return;
        }
        TabSpec next = mTabs.get(index);
        if (mListener != null && mCurrentTab != -1) {
            mListener.onTabBeforeChange(next.mTag);
        }
        if (mCurrentTab != -1) {
            TabSpec last = mTabs.get(mCurrentTab);
            showIcon(last, false);
            if (last.mContent != null) last.mContent.setVisibility(View.GONE);
        }
        mCurrentTab = index;
        showIcon(next, true);
        if (next.mContent == null && next.mFactory != null) {
            next.mContent = next.mFactory.createTabContent(next.mTag);
        }
        if (next.mContent != null) {
            if (next.mContent.getParent() == null) {
                mContent.addView(next.mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            next.mContent.setVisibility(View.VISIBLE);
        }
        if (mListener != null) {
            mListener.onTabChanged(next.mTag);
        }
    }

    /** The vendor's swipe hint; this stand-in draws none. */
    public void setTabHintEnabled(boolean enabled) {
    }

    public void setOnTabChangedListener(OnTabChangeSpecialListener listener) {
        mListener = listener;
    }

    public void clearAllTabs() {
        mTabStrip.removeAllViews();
        mContent.removeAllViews();
        mTabs.clear();
        mCurrentTab = -1;
    }
}
