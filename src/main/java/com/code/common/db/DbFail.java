/*
 * Adds nothing to ExecFail; only its type sets it apart.
 */
package com.code.common.db;

import com.code.common.ExecFail;

public class DbFail extends ExecFail {
}
