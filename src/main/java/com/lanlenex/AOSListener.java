package com.lanlenex;

/**
 * Marker interface for listeners of AOS results.
 * 
 * @see AOS
 */

public interface AOSListener {}
