/*
 * Int status codes for update callbacks; checkVersion sends only YES or TIMEOUT.
 */
package com.brilevex.common.utils;

public interface UpdateStatus {
	public static final int ERROR = -1;
	int NO = 1;
	int YES = 2;
	int TIMEOUT = 3;
	int NOWIFI = 4;
	int CANCLE = 5;
}
