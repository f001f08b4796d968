package com.code.common;

/**
 * 下行的数据无效或异常, 例如, json数据里的内容并不存在
 */
public class InvalidDataFail extends ExecFail {
}
