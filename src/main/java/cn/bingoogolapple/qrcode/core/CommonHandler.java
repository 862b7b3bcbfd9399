/*
 * Decodes camera frames off the thread this handler runs on. Each message it receives is copied to
 * a handler on a dedicated DecodeThread, where the frame is rotated for portrait screens and
 * passed to QRCodeView.processData. The result is then reported through onPostParseData, still on
 * the decode thread. Each message carries the frame bytes in obj, the width in arg1 and the height
 * in arg2.
 */
package cn.bingoogolapple.qrcode.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class CommonHandler extends Handler {
    private QRCodeView mQRCodeView;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    public CommonHandler(QRCodeView mQRCodeView) {
        this.mQRCodeView = mQRCodeView;
        decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }
                ScanResult scanResult = processData((byte[]) msg.obj, msg.arg1, msg.arg2);
                mQRCodeView.onPostParseData(scanResult);
            }
        };
    }

    private ScanResult processData(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        byte[] rotatedData = data;
        int tmp;
        try {
            if (BGAQRCodeUtil.isPortrait(mQRCodeView.getContext())) {
                // 竖屏时将数据顺时针旋转90度，再交换宽高
                rotatedData = new byte[data.length];
                // Each source pixel (x, y) lands at column height-1-y of row x in the rotated
                // buffer; with width 4 and height 2, the pixel at x=1, y=0 moves from index 1 to
                // 1*2+2-0-1 = 3.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++)
                        rotatedData[x * height + height - y - 1] = data[x + y * width];
                }

                tmp = width;
                width = height;
                height = tmp;
            }
            return mQRCodeView.processData(rotatedData, width, height, false);
        } catch (Exception e) {
            e.printStackTrace();
            // The retry passes true as the last argument and uses the buffer and sizes as they
            // stood when the exception was thrown; a zero width or height returns null at once.
            if (width != 0 && height != 0) {
                // 宽高有效时重试一次
                try {
                    BGAQRCodeUtil.d("识别失败重试");
                    return mQRCodeView.processData(rotatedData, width, height, true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /** Ends DecodeThread; a new handler decodes for the view after that. */
    void quit() {
        decodeThread.quitSafely();
    }

    @Override
    public void handleMessage(Message msg) {
        // The Looper recycles msg as soon as this returns, so a copy is forwarded to keep obj and
        // both size arguments intact until the decode thread reads them.
        decodeHandler.sendMessage(Message.obtain(msg));
    }
}
