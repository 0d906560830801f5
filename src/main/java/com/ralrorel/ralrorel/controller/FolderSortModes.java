/*
 * Names the two folder sort modes, FOLDERFIRST and ALPHABETICALLY.
 */
package com.ralrorel.ralrorel.controller;

public enum FolderSortModes {

    FOLDERFIRST,

    ALPHABETICALLY;

}
