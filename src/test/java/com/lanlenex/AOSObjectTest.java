/*
 * Checks two behaviours of the SDK's file objects. An AOSObject reads a JSON reply's keys into its
 * getters, and parse returns null when it succeeds. Files sort by name without regard to case.
 */
package com.lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AOSObjectTest {
    @Test
    public void parsesTheKeysOfAPlainReply() {
        AOSObject login = new AOSObject();
        assertNull(login.parse("{\"title\":\"Login\",\"text\":\"Login success\",\"message\":\"Login success\"}"));
        assertEquals("Login success", login.getMessage());
        assertEquals("Login", login.getTitle());
        // A key missing from the reply leaves its getter null. The same holds for message in the
        // second reply.
        assertNull("no other server named", login.getUrl());

        AOSObject moved = new AOSObject();
        assertNull(moved.parse("{\"url\":\"http://eu2.h/mobile/v1\"}"));
        assertEquals("http://eu2.h/mobile/v1", moved.getUrl());
        assertNull(moved.getMessage());

        // Text that is not JSON makes parse return a non-null result rather than throw.
        assertNotNull("not JSON", new AOSObject().parse("<html>"));
    }

    @Test
    public void sortsByNameIgnoringCase() {
        List<AOSFilesystemObject> items = new ArrayList<AOSFilesystemObject>();
        for (String name : new String[] {"b.txt", "C.txt", "a.txt"}) {
            AOSRegularFile file = new AOSRegularFile();
            file.setName(name);
            items.add(file);
        }
        // A case-sensitive comparison would put "C.txt" first, because 'C' (67) sorts before 'a'
        // (97). The expected order shows that case is ignored.
        Collections.sort(items);
        List<String> names = new ArrayList<String>();
        for (AOSFilesystemObject item : items) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("a.txt", "b.txt", "C.txt"), names);
    }
}
