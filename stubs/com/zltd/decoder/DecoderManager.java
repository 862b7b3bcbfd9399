/*
 * Stand-in for the Zltd scan engine's SDK (a device, not served): the members Scanner calls. The
 * engine's optics is showLabel, the label held in front of it: singleShoot reads it and reports it
 * to the listeners, or "Decode is interruptted" when there is none.
 */
package com.zltd.decoder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DecoderManager {

    public interface IDecoderStatusListener {
        void onDecoderResultChanage(String codeValue, String codeType);

        void onDecoderStatusChanage(int statusCode);
    }

    private static DecoderManager instance;
    private final Set<IDecoderStatusListener> listeners = new CopyOnWriteArraySet<>();
    private volatile String labelValue;
    private volatile String labelType;

    public static synchronized DecoderManager getInstance() {
        if (instance == null) {
            instance = new DecoderManager();
        }
        return instance;
    }

    /** The engine's optics: the label now in front of it (null when there is none). */
    public void showLabel(String codeValue, String codeType) {
        labelValue = codeValue;
        labelType = codeType;
    }

    public int connectDecoderSRV() {
        return 0;
    }

    public void disconnectDecoderSRV() {
    }

    public void addDecoderStatusListener(IDecoderStatusListener listener) {
        listeners.add(listener);
    }

    public void removeDecoderStatusListener(IDecoderStatusListener listener) {
        listeners.remove(listener);
    }

    public void setDataTransferType(int type) {
    }

    public int getFlashMode() {
        return 0;
    }

    public void enableLight(int light, boolean on) {
    }

    public void stopDecode() {
    }

    public void singleShoot() {
        String value = labelValue;
        for (IDecoderStatusListener listener : listeners) {
            if (value == null) {
                listener.onDecoderResultChanage("Decode is interruptted", "");
            } else {
                listener.onDecoderResultChanage(value, labelType);
            }
        }
    }
}
