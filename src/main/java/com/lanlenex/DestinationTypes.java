package com.lanlenex;

// Enumerates means where we do safe downloaded data.
public enum DestinationTypes {
   MEMORY,
   FILE
}
