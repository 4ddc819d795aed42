package com.helper.qyj;

import com.unity3d.player.UnityPlayer;

/**
 * Static Unity callback targets, shared so any class can send results or errors.
 */
public class NativeTools {
    public static String _ReceiverObjectName = "";
    public static String _MethodName = "";
    public static String _ErrReceiverObjectName = "";
    public static String _ErrMethodName = "";
    public static String _PayMethodName = "";
    public static void UnitySendMessage(String s) {
        UnityPlayer.UnitySendMessage(_ReceiverObjectName, _MethodName, s);
    }
    public static void UnitySendMessage(String s, String s1,String s2) {
        UnityPlayer.UnitySendMessage(s, s1, s2);
    }
    /**
     * Sends to the error target set through NativeActivity.SetReceiverObjectName(pa1, pa2).
     */
    public static void SendError(String s) {
        UnityPlayer.UnitySendMessage(_ErrReceiverObjectName, _ErrMethodName, s);
    }
    public static void SendError(String s1,String s2,String s3) {
        UnityPlayer.UnitySendMessage(s1, s2, s3);
    }
}
