/*
 * Full-screen dialog, closed only by a scan, an error or its button, that hosts a Huawei Scan Kit
 * RemoteView for one scan and reports a single outcome. onCreate sizes the window to the owner
 * activity's display. It then builds the RemoteView, wires error, light and result callbacks, and
 * places the view in a root clipped to a centred scan box with a button bar under it. Callers
 * chain create(activity), forResult(listener) and open(). The first result, error or button press
 * calls the listener and then clears it, so later events are ignored. The lifecycle methods pass
 * start, stop, resume and destroy on to the RemoteView once it exists.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cn.bingoogolapple.qrcode.core.ScanBoxView;

import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.scm.R;

public class ScanDialog
    extends Dialog {
    private OnResultCallbackListener onResultCallbackListener;
    private RemoteView remoteView;
    private int mScreenWidth;
    private int mScreenHeight;

    public ScanDialog(
        @NonNull Context context
    ) {
        super(context);
        // initWindow and initView take display metrics and the RemoteView context from the owner
        // activity, so the dialog needs an Activity context; create() always passes one.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_view_layout);
        // Outside taps and back presses are both ignored, so the dialog ends only through a
        // result, an error or the button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // initWindow must run first: initView computes the scan box from mScreenWidth and
        // mScreenHeight, which are zero until it has run.
        initWindow();
        initView();
    }

    public RemoteView getRemoteView() {
        return remoteView;
    }

    /**
     * Any RemoteView set before the dialog is shown is replaced when onCreate builds its own, and
     * one set afterwards is never added to the layout.
     */
    public void setRemoteView(
        RemoteView remoteView
    ) {
        this.remoteView = remoteView;
    }

    private void initWindow() {
        Window window = this.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        Point size = new Point();
        display.getSize(size);
        // The window takes the owner activity's pixel size and is pinned at 0,0, so the rect maths
        // below can use screen coordinates.
        mScreenWidth =
            this.getOwnerActivity().getResources().getDisplayMetrics().widthPixels;
        mScreenHeight =
            this.getOwnerActivity().getResources().getDisplayMetrics().heightPixels;
        layoutParams.width = mScreenWidth;
        layoutParams.height = mScreenHeight;
        layoutParams.y = 0;
        layoutParams.x = 0;
        window.setAttributes(layoutParams);
    }

    private void initView() {
        // 创建RemoteView，使用ScanKit开始扫码
        remoteView =
            new RemoteView.Builder()
                .setContext(this.getOwnerActivity())
                .setContinuouslyScan(false)
                .setFormat(HmsScan.ALL_SCAN_TYPE)
                .build();
        // Clearing the listener after the first outcome is what makes each later callback do
        // nothing; with no listener set, an error neither reports nor dismisses.
        remoteView.setOnErrorCallback(new OnErrorCallback() {
            @Override
            public void onError(
                int errorNum
            ) {
                if (null != onResultCallbackListener) {
                    onResultCallbackListener.onError(errorNum);
                    onResultCallbackListener = null;
                    ScanDialog.this.dismiss();
                }
            }
        });
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(
                boolean visible
            ) {
                if (visible) {
                    remoteView.switchLight();
                }
            }
        });
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(
                HmsScan[] result
            ) {
                //判断result
                if (result != null
                    && (result.length > 0 && result[0] != null)
                    && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    if (null != onResultCallbackListener) {
                        onResultCallbackListener.onResult(result[0]);
                        onResultCallbackListener = null;
                        ScanDialog.this.dismiss();
                    }
                }
            }
        });
        // The RemoteView gets onCreate with no saved state before it is added to the layout and
        // started.
        remoteView.onCreate(null);
        FrameLayout rimLayout = findViewById(R.id.rim1);
        ScanBoxView scanBoxView = findViewById(R.id.scanBoxView);
        // 取宽度
        int scanBoxWidth = (int) (mScreenWidth * 0.6);
        int scanBoxHeight = (int) (mScreenHeight * 0.7);
        // 根据控件的left、top、right、bottom属性位置关系，计算合适的带裁剪区图片大小
        final Rect rect = new Rect();
        rect.left = (mScreenWidth - scanBoxWidth) / 2;
        rect.right = mScreenWidth / 2 + scanBoxWidth / 2;
        rect.top = mScreenHeight / 2 - scanBoxHeight / 2;
        rect.bottom = mScreenHeight / 2 + scanBoxHeight / 2;
        // 改变中间口字大小
        final int rectHeight = (int) ((scanBoxHeight - 40) * 0.6);
        scanBoxView.setTopOffset(mScreenHeight / 2 - rectHeight / 2 - 40);
        scanBoxView.setRectHeight(rectHeight);
        scanBoxView.setRectWidth(rectHeight);
        rimLayout.addView(remoteView);
        remoteView.onStart();
        // The outline clips the whole root to rect, so only the scan box area of the camera view
        // and overlays is drawn; the rest of the window shows the transparent background.
        ViewOutlineProvider provider = new ViewOutlineProvider() {
            @Override
            public void getOutline(
                View view,
                Outline outline
            ) {
                outline.setRect(rect.left, rect.top, rect.right, rect.bottom);
            }
        };
        FrameLayout root = findViewById(R.id.rootView);
        // 定义一个 FrameLayout 的 LayoutParams
        FrameLayout.LayoutParams frameParams =
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dip2px(getContext(), 40)
            );
        // 设置控件位置层叠方式
        frameParams.gravity = Gravity.BOTTOM;
        // 设置控件所在的位置 Y
        frameParams.bottomMargin = mScreenHeight - rect.bottom;
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(
            R.layout.dialog_scan_view_layout_bottom,
            null
        );
        // 设置空间所在的位置 X
        frameParams.leftMargin = rect.left;
        // 设置控件的大小
        frameParams.width = scanBoxWidth;
        // 设置控件的属性
        linearLayout.setLayoutParams(frameParams);
        root.addView(linearLayout);
        root.setOutlineProvider(provider);
        root.setClipToOutline(true);
        linearLayout.findViewById(R.id.btnOk)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                    View v
                ) {
                    // Here the dialog is dismissed before onCancel, while the result and error
                    // paths notify first and dismiss after.
                    ScanDialog.this.dismiss();
                    if (null != onResultCallbackListener) {
                        onResultCallbackListener.onCancel();
                        onResultCallbackListener = null;
                    }
                }
            });
    }

    public int dip2px(
        Context context,
        float dpValue
    ) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 40dp at density 2.75 gives
        // 110.5, which becomes 110.
        return (int) (dpValue * scale + 0.5f);
    }

    public static ScanDialog create(
        @NonNull Activity activity
    ) {
        return new ScanDialog(activity);
    }

    /**
     * Must be set before a scan finishes; with no listener, results and errors are dropped and the
     * dialog stays open.
     */
    public void forResult(
        OnResultCallbackListener onResultCallbackListener
    ) {
        this.onResultCallbackListener = onResultCallbackListener;
    }

    // 显示扫码对话框
    public ScanDialog open() {
        this.show();
        return this;
    }

    /**
     * Dialog calls onStart and onStop itself as it is shown and hidden, but onResume and onDestroy
     * are not Dialog callbacks, so the owner must call them.
     */
    @Override
    public void onStop() {
        if (null != remoteView) {
            remoteView.onStop();
        }
    }

    public void onResume() {
        if (null != remoteView) {
            remoteView.onResume();
        }
    }

    public void onDestroy() {
        if (null != remoteView) {
            remoteView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        if (null != remoteView) {
            remoteView.onStart();
        }
    }

    /**
     * For each opened dialog at most one of these methods is called, once.
     */
    public interface OnResultCallbackListener {
        public void onCancel();

        public void onError(
            int errorCode
        );

        public void onResult(
            HmsScan hmsScan
        );
    }
}
