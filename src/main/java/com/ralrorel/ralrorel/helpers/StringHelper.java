/*
 * Treats null and zero-length strings as empty; a string of spaces counts as not empty.
 */
package com.ralrorel.ralrorel.helpers;

public class StringHelper {
    public static boolean isEmpty(final String data) {
        if(data == null) return true;
        if(data.length() <= 0) return true;
        
        return false;
    }
}
