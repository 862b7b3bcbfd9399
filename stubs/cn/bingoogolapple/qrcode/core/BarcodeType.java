// Replacement for the project's fork of the BGA qrcode core (not served): the kinds of code a
// QRCodeView is set to decode.
package cn.bingoogolapple.qrcode.core;

public enum BarcodeType {
    ALL, ONLY_QR_CODE, ONLY_CODE_128, ONLY_EAN_13
}
