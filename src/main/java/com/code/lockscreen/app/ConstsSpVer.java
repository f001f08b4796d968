/*
 * Names the version preferences file and its first-launch key.
 */
package com.code.lockscreen.app;

public interface ConstsSpVer {

	String SP_NAME = "ver";
	
	String KEY_FIRST_LAUNCH = "first_launcher";
	
}
