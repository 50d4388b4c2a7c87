/*
 * Callback receiving one of the ON_ event codes below together with the item it concerns.
 */
package com.britevio.shared.ext;

public interface IServerPolicyListener<T> {

	public static final int ON_ACTIVATE = 1;
	public static final int ON_DEACTIVATE = 2;
	public static final int ON_ENABLE = 3;
	public static final int ON_DISABLE = 4;
	public static final int ON_DISABLE_POSTACTION_NONE = 5;
	public static final int ON_DISABLE_POSTACTION_DROP = 6;
	public static final int ON_DISABLE_POSTACTION_PUBLISH = 7;
	
	void onEvent(int event, T item);

}
