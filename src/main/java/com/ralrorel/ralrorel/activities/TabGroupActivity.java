package com.ralrorel.ralrorel.activities;

import java.util.ArrayList;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

/**
 * Tab content that keeps a stack of child activities inside one tab. startChildActivity pushes a
 * child and shows its window; back (or a child calling finish()) removes the top child and shows
 * the one below again; with a single child left back finishes the group. The ids of the started
 * children, bottom first, are kept in activities, so subclasses can tell which child is on top.
 */
public class TabGroupActivity extends ActivityGroup
{
	protected ArrayList<String> activities = new ArrayList<String>();

	/**
	 * Starts (or brings back) the child under the given id, puts it on top of the stack and shows
	 * its window as this group's content.
	 */
	public void startChildActivity(String id, Intent intent)
	{
		// The id is recorded before the start: a child that starts another child while it is
		// being resumed must end up below that one.
		activities.remove(id);
		// Removing first keeps each id in the list once, so an id started again moves to the top
		// instead of appearing twice.
		activities.add(id);
		showChild(id, intent);
	}

	/**
	 * Destroys the child with the given id and removes it from the stack; when it was on top the
	 * child below is shown again. Removing the last child finishes the group.
	 */
	public void finishChildActivity(String id)
	{
		int index = activities.indexOf(id);
		if (index < 0)
			return;
		// The last child is never destroyed here. The group finishes instead, so this method never
		// leaves the stack empty.
		if (activities.size() <= 1)
		{
			finish();
			return;
		}

		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(id, true);
		activities.remove(index);

		// After the removal, index equals size only when the removed id was the top. For example,
		// finishing c in [a, b, c] (index 2) leaves size 2, and b is shown again. Removing a lower
		// child leaves the screen as it is.
		if (index == activities.size())
		{
			String previousId = activities.get(activities.size() - 1);
			Activity previous = manager.getActivity(previousId);
			if (previous != null)
				showChild(previousId, previous.getIntent());
		}
	}

	/**
	 * A child that calls finish() is taken off the stack instead of closing the whole group.
	 */
	@Override
	public void finishFromChild(Activity child)
	{
		LocalActivityManager manager = getLocalActivityManager();
		// A child that is not on the stack falls through to the default, which finishes the whole
		// group.
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			if (manager.getActivity(activities.get(i)) == child)
			{
				finishChildActivity(activities.get(i));
				return;
			}
		}
		super.finishFromChild(child);
	}

	@Override
	public void onBackPressed()
	{
		if (activities.size() > 1)
			finishChildActivity(activities.get(activities.size() - 1));
		else
			finish();
	}

	@Override
	public void openOptionsMenu()
	{
		// The menu goes to the child on top; with no child, nothing opens.
		Activity current = getCurrentChildActivity();
		if (current != null)
			current.openOptionsMenu();
	}

	/**
	 * The child on top of the stack, or null when none was started.
	 */
	public Activity getCurrentChildActivity()
	{
		// Before any child was started, this falls back to whatever the manager reports as
		// current.
		if (activities.isEmpty())
			return getLocalActivityManager().getCurrentActivity();
		return getLocalActivityManager().getActivity(activities.get(activities.size() - 1));
	}

	private void showChild(String id, Intent intent)
	{
		Window window = getLocalActivityManager().startActivity(id, intent);
		// A child started while this one was resuming is on top now and keeps the screen.
		if (window != null && !activities.isEmpty() && id.equals(activities.get(activities.size() - 1)))
			setContentView(window.getDecorView());
	}
}
