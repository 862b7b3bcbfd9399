// Replacement for the project's fork of the BGA qrcode core (not served): the text of a decoded code.
package cn.bingoogolapple.qrcode.core;

public class ScanResult {
    private final String result;

    public ScanResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
