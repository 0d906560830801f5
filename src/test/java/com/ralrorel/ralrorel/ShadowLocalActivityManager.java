package com.ralrorel.ralrorel;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part: Android's LocalActivityManager cannot start children inside Robolectric, so
 * this shadow builds each child of an ActivityGroup with Robolectric, as the phone would.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    @RealObject
    private LocalActivityManager realManager;
    private final Map<String, ActivityController<? extends Activity>> children =
            new LinkedHashMap<String, ActivityController<? extends Activity>>();
    private String currentId = null;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> old = children.get(id);
        if (old != null && old.get().getIntent().filterEquals(intent)) {
            old.get().setIntent(intent);
            currentId = id;
            return old.get().getWindow();
        }
        if (old != null) {
            old.pause().stop().destroy();
        }
        Activity parent = ReflectionHelpers.getField(realManager, "mParent");
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
        Shadows.shadowOf(child.get()).setParent(parent);
        children.put(id, child);
        currentId = id;
        // No visible(): a child has no window of its own; its group embeds the child's decor view.
        child.create().start().postCreate(null).resume();
        return child.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : getActivity(currentId);
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> child = children.remove(id);
        if (child == null) {
            return null;
        }
        if (finish) {
            child.get().finish();
        }
        child.pause().stop().destroy();
        if (id.equals(currentId)) {
            currentId = null;
        }
        return child.get().getWindow();
    }
}
