/*
 * Java front end for per-track engine controls, addressed by track number. The native methods push
 * effect, parameter and roll changes into the engine. The register and unregister methods forward
 * to NotificationCenter.instance with target type TRACK. They use the ListenableParam ordinal both
 * as the parameter id and as the index into callbackSignature. The order of that enum and the
 * order of the signature array must therefore stay in step.
 */
package com.evlevan.remixlive.nativeInterface;

public class RLTrack {

    /**
     * JVM method descriptors, one per ListenableParam constant in declaration order. "(F)V" takes
     * a float, "(I)V" an int, and "([FI)V" a float array plus an int. Adding an enum constant
     * without adding an entry here makes registration throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] callbackSignature = {"(F)V", "(F)V", "(F)V", "(I)V", "(I)V", "([FI)V", "(F)V", "(F)V", "(F)V"};

    public enum ListenableParam{
        VU_METER,
        FILTER,
        VOLUME,
        MUTE_ENABLED,
        FX_ENABLED,
        FX_PARAM,
        EQ_LOW,
        EQ_MID,
        EQ_HIGH
    };

    public enum SettableParam{
        VOLUME_VALUE,
        FILTER_VALUE,
        MUTE,
        EQ_L,
        EQ_M,
        EQ_H
    };

    public native void selectFx(int trackNo, RLEngine.Fx_Type type);
    public native void enableFx(int trackNo, boolean enabled);
    public native void setFxParam(int trackNo, float param, float value);

    public native void setParam(int trackNo, SettableParam param, float value);

    public native void setRoll(int trackNo, boolean enabled, float value);

    /**
     * The instance's class name and the descriptor picked by ordinal tell NotificationCenter which
     * method on instance to invoke. For example, FX_ENABLED has ordinal 4, so the callback must
     * take a single int.
     */
    public void registerListener(int trackNo, ListenableParam paramToListen, String targetCallback, Object instance) {
        String nameInstance = NotificationCenter.getClassName(instance);
        NotificationCenter.instance.registerListener(NotificationCenter.TargetType.TRACK, trackNo, paramToListen.ordinal(), nameInstance, targetCallback, callbackSignature[paramToListen.ordinal()], instance);
    }

    /**
     * Same lookup as registerListener, but handed to NotificationCenter's time-synced registration
     * path.
     */
    public void registerTimeSyncedListener(int trackNo, ListenableParam paramToListen, String targetCallback, Object instance) {
        String nameInstance = NotificationCenter.getClassName(instance);
        NotificationCenter.instance.registerTimeSyncedListener(NotificationCenter.TargetType.TRACK, trackNo, paramToListen.ordinal(), nameInstance, targetCallback, callbackSignature[paramToListen.ordinal()], instance);
    }

    /**
     * Removes only the listener for one parameter of one track, leaving the instance's other
     * registrations in place.
     */
    public void unRegisterListener(int trackNo, ListenableParam paramToListen, Object instance) {
        NotificationCenter.instance.unRegisterListenerForOneParam(NotificationCenter.TargetType.TRACK, trackNo, paramToListen.ordinal(), instance);
    }

    /**
     * This overload drops every registration the instance holds for the given track.
     */
    public void unRegisterListener(int trackNo, Object instance) {
        NotificationCenter.instance.unRegisterListener(NotificationCenter.TargetType.TRACK, trackNo, instance);
    }

    final void volumeHasChanged(int trackNo, double value){
    }
}
