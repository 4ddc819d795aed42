/*
 * Static routing table for messages to Unity: one receiver/method pair for general text, one pair
 * for errors, and a payment method name. All start empty, and NativeActivity's setters fill them.
 * The overloads that take explicit names ignore the stored fields.
 */
package com.TorviRo.DnG;

import com.unity3d.player.UnityPlayer;

/**
 * 向Unity发送消息的工具类
 */

public class NativeTools {
    public static String _ReceiverObjectName = "";
    public static String _MethodName = "";
    public static String _ErrReceiverObjectName = "";
    public static String _ErrMethodName = "";
    public static String _PayMethodName = "";

    /**
     * 直接调用Unity中的接收方法，参数为字符串
     * @param text
     */
    public static void UnitySendMessage(String text){
        UnityPlayer.UnitySendMessage(_ReceiverObjectName,
                _MethodName,text);
    }

    /**
     * 可以指定接收对象和接收方法
     * @param receiverObjectName
     * @param methodName
     * @param text
     */
    public static void UnitySendMessage(String receiverObjectName,
                                 String methodName,
                                 String text){
        UnityPlayer.UnitySendMessage(receiverObjectName,
                methodName,text);
    }

    /**
     * 发送异常
     * @param err 错误信息
     */
    public static void SendError(String err){
        // Until the error target is set, the message is addressed to empty receiver and method
        // names.
        UnityPlayer.UnitySendMessage(_ErrReceiverObjectName, _ErrMethodName, err);
    }
    /**
     * 发送异常
     * @param err 错误信息
     */
    public static void SendError(String receiverObjectName,String methodName,String err){
        UnityPlayer.UnitySendMessage(receiverObjectName, methodName, err);
    }
}
