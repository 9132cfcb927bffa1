/*
 * Wraps the native recorder: startRecording and stopRecording drive recording, and parameter
 * callbacks are registered with NotificationCenter under target RECORDER, always at index 0, each
 * ListenableParam ordinal choosing its JNI signature.
 */
package com.evlevan.remixlive.nativeInterface;

@SuppressWarnings("JniMissingFunction")
public class RLRecorder {
	//-----------------------------------------------------------------PRIVATE STATICS
	private static final String[] callbackSignature = {
			"(I)V",
			"(D)V",
			"(I)V",
			"(I)V"};

	//-----------------------------------------------------------------CONSTRUCTORS
	public RLRecorder(){
	}

	//--------------------------------------------------------------Listener Registration
	public void registerListener(ListenableParam paramToListen, String callbackName, Object object){

		String className = NotificationCenter.getClassName(object);
		NotificationCenter.instance.registerListener(NotificationCenter.TargetType.RECORDER, 0, paramToListen.ordinal(), className, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}
		public void registerTimeSyncedListener(ListenableParam paramToListen, String callbackName, Object object){
		String className = NotificationCenter.getClassName(object);
		NotificationCenter.instance.registerTimeSyncedListener(NotificationCenter.TargetType.RECORDER, 0, paramToListen.ordinal(), className, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public void unRegisterListener(ListenableParam paramToListen, Object object){
		NotificationCenter.instance.unRegisterListenerForOneParam(NotificationCenter.TargetType.RECORDER, 0, paramToListen.ordinal(), object);
	}
	public void unRegisterListener(Object object){
		NotificationCenter.instance.unRegisterListener(NotificationCenter.TargetType.RECORDER, 0, object);
	}


	//-----------------------------------------------------------------OUT CALLS
	public static final int NO_ERROR = 0;
	public static final int CANNOT_CREATE_FILE = 1;
	public static final int CANNOT_CREATE_ENCODER = 2;
	public static final int ISSUE_WITH_MUXER = 3;

	public native int startRecording(String fileName);
	public native void stopRecording();

	//-----------------------------------------------------------------INNER TYPES
	//These parameters can only be read by the RecordModule but can be callbacks
	public enum ListenableParam{
		STATE,
		MASTER_RECORDING_DURATION,
		BUFFER_READY,
		GET_FREE_BUFFER
	}
}
