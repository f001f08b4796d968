package com.code.lockscreen.net;

public class NetUtils {
}
