/*
 * Names the three HTTP request methods GET, POST and PUT.
 */
package com.lanlenex;

public enum HTTPMethods {
	GET, POST, PUT;
}
