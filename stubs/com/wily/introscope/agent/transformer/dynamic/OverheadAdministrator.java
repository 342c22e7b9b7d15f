package com.wily.introscope.agent.transformer.dynamic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class OverheadAdministrator {

	private static final List<IOverheadListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static volatile OverheadMode mode = OverheadMode.DEFAULT;

	public static void registerOverheadControlSubscriber(IOverheadListener listener) {
		LISTENERS.add(listener);
	}

	public static OverheadMode getOverheadMode() {
		return mode;
	}

	/**
	 * The host sets another overhead mode and tells each registered listener.
	 */
	public static void setOverheadMode(OverheadMode newMode) {
		mode = newMode;
		for (IOverheadListener listener : LISTENERS) {
			listener.setOverheadMode(newMode);
		}
	}
}
