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
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private String resumedId = null;
    private static final List<ShadowLocalActivityManager> managers = new ArrayList<ShadowLocalActivityManager>();
    /**
     * Children already passed to their parent, so each finish is passed on only once.
     */
    private static final Set<Activity> handedOver = new HashSet<Activity>();

    @Resetter
    public static void reset() {
        // Runs between tests, so managers of an earlier test are not walked.
        managers.clear();
        handedOver.clear();
    }

    /**
     * On the phone a child's finish() asks its parent to finish it (finishFromChild); Robolectric's
     * finish() only marks the child. This hands each newly finished child to its parent.
     */
    public static void handFinishedChildrenToParents() {
        // The copies let finishFromChild change the manager list and the children while the loops
        // run.
        for (ShadowLocalActivityManager manager : new ArrayList<ShadowLocalActivityManager>(managers)) {
            for (ActivityController<? extends Activity> child : new ArrayList<ActivityController<? extends Activity>>(manager.children.values())) {
                Activity activity = child.get();
                if (activity.isFinishing() && activity.getParent() != null && handedOver.add(activity)) {
                    activity.getParent().finishFromChild(activity);
                }
            }
        }
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // A manager is registered on its first start, once only, so handFinishedChildrenToParents
        // reaches it.
        if (!managers.contains(this)) {
            managers.add(this);
        }
        ActivityController<? extends Activity> old = children.get(id);
        // As on the phone, one child runs at a time: the running one is paused when another is shown.
        if (resumedId != null && !resumedId.equals(id)) {
            children.get(resumedId).pause();
            resumedId = null;
        }
        // An equal intent (filterEquals ignores extras) keeps the same child. Only the intent is
        // replaced, and the child is resumed if it was paused.
        if (old != null && old.get().getIntent().filterEquals(intent)) {
            old.get().setIntent(intent);
            currentId = id;
            if (resumedId == null) {
                old.resume();
                resumedId = id;
            }
            return old.get().getWindow();
        }
        // A different intent under the same id replaces the child. The old one is paused if it was
        // running, then stopped and destroyed.
        if (old != null) {
            if (id.equals(resumedId)) {
                old.pause();
                resumedId = null;
            }
            old.stop().destroy();
        }
        // mParent is the activity that owns this manager.
        Activity parent = ReflectionHelpers.getField(realManager, "mParent");
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
        // The parent is set before create, so getParent() already works in the child's onCreate.
        Shadows.shadowOf(child.get()).setParent(parent);
        children.put(id, child);
        currentId = id;
        // No visible(): a child has no window of its own; its group embeds the child's decor view.
        child.create().start().postCreate(null).resume();
        resumedId = id;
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
        // An unknown id returns null and changes nothing.
        ActivityController<? extends Activity> child = children.remove(id);
        if (child == null) {
            return null;
        }
        // The phone marks the child finished without Activity.finish(), which would ask the parent
        // to finish it (and, once it is gone from here, the parent itself).
        if (finish) {
            ReflectionHelpers.setField(Activity.class, child.get(), "mFinished", true);
        }
        if (id.equals(resumedId)) {
            child.pause();
            resumedId = null;
        }
        child.stop().destroy();
        if (id.equals(currentId)) {
            currentId = null;
        }
        // The window of the destroyed child is returned, as the real manager returns the window it
        // removed.
        return child.get().getWindow();
    }
}
