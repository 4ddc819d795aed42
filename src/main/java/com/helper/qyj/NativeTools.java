/*
 * Holds the Unity targets for results and errors in static fields, which NativeActivity's setters
 * fill. Each method forwards to UnityPlayer.UnitySendMessage, using either the stored names or
 * names passed in by the caller.
 */
package com.helper.qyj;

import com.unity3d.player.UnityPlayer;

public class NativeTools {
    /**
     * These fields stay empty strings until the matching NativeActivity setter runs.
     */
    public static String _ReceiverObjectName = "";
    public static String _MethodName = "";
    public static String _ErrReceiverObjectName = "";
    public static String _ErrMethodName = "";
    public static String _PayMethodName = "";
    public static void UnitySendMessage(String text) {
        UnityPlayer.UnitySendMessage(_ReceiverObjectName, _MethodName, text);
    }
    public static void UnitySendMessage(String receiverObjectName, String methodName,String text) {
        UnityPlayer.UnitySendMessage(receiverObjectName, methodName, text);
    }
    /**
     * Sends to the error target set through NativeActivity.SetReceiverObjectName(receiverObjectName, methodName).
     */
    public static void SendError(String err) {
        UnityPlayer.UnitySendMessage(_ErrReceiverObjectName, _ErrMethodName, err);
    }
    public static void SendError(String receiverObjectName,String methodName,String err) {
        UnityPlayer.UnitySendMessage(receiverObjectName, methodName, err);
    }
}
