package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralrorel.ralrorel.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHost {
    @Test
    public void firstStartRestartsThenShowsTutorial() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), SplashActivity.class.getName());
        assertTrue(exits(() -> Robolectric.buildActivity(SplashActivity.class, launcher).setup()));
        Activity relaunched = fireAlarm();
        waitFor("tutorial", () -> shadowOf(relaunched).peekNextStartedActivity() != null);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
    }
}
