package com.ralrorel.ralrorel;

import android.app.ActivityGroup;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The host's part: Robolectric's TabHost only records each tab's intent. On the phone, choosing a
 * tab starts that tab's activity through the TabActivity's LocalActivityManager (its parent is the
 * TabActivity) before the tab change listener runs, and shows its window in the tab content; this
 * shadow does the same (ShadowLocalActivityManager builds the child) and lets the TabActivity's
 * getCurrentActivity() name it.
 */
@Implements(TabHost.class)
public class ShadowTabContentHost extends ShadowTabHost {
    @RealObject
    private TabHost tabHost;

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
        // An index out of range starts nothing, but the superclass still sees it.
        if (index >= 0 && index < specs.size()) {
            // The content starts before super so the activity exists when the tab change listener
            // runs.
            startContent(specs.get(index));
        }
        super.setCurrentTab(index);
    }

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        TabHost.TabSpec spec = getSpecByTag(tag);
        if (spec != null) {
            startContent(spec);
        }
        super.setCurrentTabByTag(tag);
    }

    /** Starts the tab's activity and shows its window in the activity's tabcontent, the others hidden. */
    private void startContent(TabHost.TabSpec spec) {
        Context context = tabHost.getContext();
        ShadowTabSpec shadowSpec = Shadow.extract(spec);
        // Only a tab whose content is an intent, inside an ActivityGroup, starts an activity.
        // Other content is left to the superclass.
        if (!(context instanceof ActivityGroup) || shadowSpec.getContentAsIntent() == null) {
            return;
        }
        ActivityGroup group = (ActivityGroup) context;
        Window window = group.getLocalActivityManager().startActivity(spec.getTag(), shadowSpec.getContentAsIntent());
        ShadowActivityGroup shadowGroup = Shadow.extract(group);
        // Lets the group's getCurrentActivity() return this tab's child.
        shadowGroup.setCurrentActivity(group.getLocalActivityManager().getActivity(spec.getTag()));
        ViewGroup content = group.findViewById(android.R.id.tabcontent);
        if (window == null || content == null) {
            return;
        }
        View view = window.getDecorView();
        // Every earlier tab view is hidden, so only the chosen one shows.
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(View.GONE);
        }
        // A reused child's decor view is already in the content, so it is added only once.
        if (view.getParent() == null) {
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.setVisibility(View.VISIBLE);
    }
}
