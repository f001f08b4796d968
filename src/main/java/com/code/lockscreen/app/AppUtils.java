/*
 * Declares an empty public class with no fields or methods.
 */
package com.code.lockscreen.app;

public class AppUtils {
	
}
