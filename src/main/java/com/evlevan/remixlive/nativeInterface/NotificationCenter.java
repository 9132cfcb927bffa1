package com.evlevan.remixlive.nativeInterface;

/**
 * Routes the engine's parameter changes to the Java objects listening to them.
 * The registry lives in the native engine, which calls back each listener's method
 * (found by its name and JNI signature) with the new value.
 */
@SuppressWarnings("JniMissingFunction")
public class NotificationCenter {
	//-----------------------------------------------------------------PUBLIC STATICS
	public static NotificationCenter instance = new NotificationCenter();

	//-----------------------------------------------------------------PUBLIC METHODS
	public static String getClassName(Object object) {
		// JNI looks classes up with slashes, e.g. com.evlevan.remixlive.Foo becomes
		// com/evlevan/remixlive/Foo.
		return object.getClass().getName().replace('.', '/');
	}

	/**
	 * callbackName and signature must name a method of className in JNI form, e.g. "(F)V" for one
	 * float argument and no result.
	 */
	public void registerListener(TargetType targetType, int targetIdx, int param, String className, String callbackName, String signature, Object target) {
		// TargetType is sent as its ordinal, so reordering its constants changes the numbers the
		// engine receives.
		register(targetType.ordinal(), targetIdx, param, className, callbackName, signature, target, false);
	}

	public void registerTimeSyncedListener(TargetType targetType, int targetIdx, int param, String className, String callbackName, String signature, Object target) {
		register(targetType.ordinal(), targetIdx, param, className, callbackName, signature, target, true);
	}

	/**
	 * Removes only this parameter's registration; unRegisterListener removes all of them.
	 */
	public void unRegisterListenerForOneParam(TargetType targetType, int targetIdx, int param, Object target) {
		unRegister(targetType.ordinal(), targetIdx, param, target);
	}

	/**
	 * Removes every registration of target on this engine object.
	 */
	public void unRegisterListener(TargetType targetType, int targetIdx, Object target) {
		unRegister(targetType.ordinal(), targetIdx, -1, target);
	}

	//-----------------------------------------------------------------NATIVE CALLS
	private native void register(int targetType, int targetIdx, int param, String className, String callbackName, String signature, Object target, boolean timeSynced);

	/**
	 * @param param the parameter's ordinal, or -1 for every parameter
	 */
	private native void unRegister(int targetType, int targetIdx, int param, Object target);

	//-----------------------------------------------------------------INNER TYPES
	public enum TargetType {
		ENGINE,
		PLAYER,
		TRACK,
		RECORDER
	}
}
