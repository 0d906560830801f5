/*
 * Tests the push polling that the model runs for an account, by counting the server's "push"
 * requests and the messages the app logs under the PUSH tag. One test checks that polls begin at
 * sign-in, report a change to a box and stop after signOut. The other starts a poll with no
 * session and checks that the stored login and password are used to sign in, after which polling
 * goes on.
 */
package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;

import com.ralrorel.ralrorel.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import storageservice.StorageServer;

public class PushTest extends AppHost {
    private static long pushLogs(String message) {
        // Only log entries whose message equals the given text are counted.
        return ShadowLog.getLogsForTag("PUSH").stream().filter(l -> message.equals(l.msg)).count();
    }

    /** Lets the time pass while the main looper runs. */
    private static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition becomes true only once real time passes end, so the main looper keeps
        // running until then.
        waitFor(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void pollsFromSignInReportAChangeAndEndAtSignOut() {
        StorageServer.Box box = server.addAccount("push@x.test", "pw").addBox("docs", "Documents", "filesystem");
        signInAs("push@x.test", "pw");
        waitFor("a poll that finds nothing new", () -> pushLogs("No changes") > 0);
        long changed = pushLogs("Content changed");
        // The "Content changed" count and the poll count are baselines, so the waits below check
        // only what happens after the file is added.
        int polls = server.requestCount("push");
        box.putFile("/docs/new.txt", "new".getBytes(StandardCharsets.UTF_8));
        waitFor("the change reported", () -> pushLogs("Content changed") > changed);
        // Requiring more than polls + 1 means at least two new polls, so polling must continue
        // after a change has been reported.
        waitFor("the next poll", () -> server.requestCount("push") > polls + 1);

        AOSModel.getInstance().signOut(true);
        pass(3000);    // the poll under way, held 2 s by the stand-in, comes back
        int last = server.requestCount("push");
        pass(4000);
        // The request count must stay the same for another four seconds, which shows polling ended
        // at signOut.
        assertEquals(last, server.requestCount("push"));
    }

    @Test
    public void pollWithoutSessionSignsInWithStoredCredentialsAndGoesOn() {
        server.addAccount("late@x.test", "pw").addBox("docs", "Documents", "filesystem");
        // The login and password are stored under the keys Login and Password in the default
        // preferences before any session exists.
        AOSModel.getDefaultAppPreffs(context()).edit()
                .putString("Login", "late@x.test").putString("Password", "pw").commit();
        AOSModel model = AOSModel.getInstance(context());

        model.GetPush();
        // The first poll has no session, so it is refused and logged as SERVICE_ERROR.
        waitFor("the refused poll", () -> pushLogs("SERVICE_ERROR") > 0);
        waitFor("sign-in", model::isLoggined);
        waitFor("a poll that reports the account's content", () -> pushLogs("Content changed") > 0);
    }
}
