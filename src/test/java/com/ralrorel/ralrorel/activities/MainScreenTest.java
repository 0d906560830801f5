package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w960dp-h600dp-land")
public class MainScreenTest extends AppHost {
    static String vis(View v) { return v.getVisibility() == View.VISIBLE ? "V" : v.getVisibility() == View.GONE ? "G" : "I"; }
    static void dump(TabViewActivity tabs) {
        ViewGroup nav = tabs.findViewById(R.id.tab_navigator);
        StringBuilder b = new StringBuilder("NAV " + nav.getChildCount());
        for (int i = 0; i < nav.getChildCount(); i++) b.append(" ").append(nav.getChildAt(i).getTag()).append(nav.getChildAt(i).isSelected());
        System.out.println(b);
        System.out.println("TAB " + tabs.getTabHost().getCurrentTabTag() + " title=" + ((TextView) tabs.findViewById(R.id.tabTitleTextView)).getText()
            + " panel=" + vis(tabs.findViewById(R.id.actionPanel)) + " r=" + vis(tabs.findViewById(R.id.actionButtonRefresh))
            + " s=" + vis(tabs.findViewById(R.id.actionButtonSearch)) + " c=" + vis(tabs.findViewById(R.id.actionButtonCreate))
            + " u=" + vis(tabs.findViewById(R.id.actionButtonUpload)) + " mode=" + AOSModel.getInstance().getOnlineBrowser());
    }
    @Test
    public void probe() {
        server().addAccount("u@x.test", "pw").addBox("b1", "Documents", "filesystem");
        server().account("u@x.test").addBox("b2", "Backup", "backup");
        server().account("u@x.test").addMagicBox();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEditText)).setText("u@x.test");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("pw");
        login.findViewById(R.id.loginButton).performClick();
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        TabViewActivity tabs = (TabViewActivity) next(login);
        waitFor("x", () -> true);
        dump(tabs);
        ViewGroup nav = tabs.findViewById(R.id.tab_navigator);
        nav.getChildAt(2).performClick();
        BoxListActivity boxes = (BoxListActivity) AOSModel.getInstance().getOnlineBrowser();
        ListView list = boxes.findViewById(R.id.boxListView);
        waitFor("boxes", () -> list.getCount() > 0);
        dump(tabs);
        System.out.println("BOXES " + list.getCount() + " " + ((TextView) boxes.findViewById(R.id.sizeTextView)).getText() + " kids=" + list.getChildCount());
    }
}
