/*
 * Declares an empty DownloadTaskError class with no fields or methods.
 */
package com.lanlenex;

public class DownloadTaskError {
}
