/*
 * Shows a CameraX photo screen that keeps a strip of the photos taken so far. initCamera must run
 * first, with CAMERA permission already granted: it fetches the ProcessCameraProvider and binds
 * preview, capture and analysis use cases to the hosting context as a LifecycleOwner. The capture
 * button saves each photo to a file, appends it to mSelectList and reveals the bottom gallery.
 * Tapping a thumbnail hides the camera controls and shows that photo full size. Removing a
 * thumbnail queues deletion of its file on a worker thread, and the "next" button hands the whole
 * list to the CameraListener.
 */
package com.luck.picture.lib.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;
import com.luck.picture.lib.R;
import com.luck.picture.lib.adapter.PictureWeChatPreviewGalleryAdapter;
import com.luck.picture.lib.camera.listener.CameraListener;
import com.luck.picture.lib.camera.listener.CaptureListener;
import com.luck.picture.lib.camera.listener.ClickListener;
import com.luck.picture.lib.camera.listener.ImageCallbackListener;
import com.luck.picture.lib.camera.view.CaptureLayout;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DateUtils;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.luck.picture.lib.tools.ScreenUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * des    :自定义相机界面，拍照，支持闪光灯设置。
 */
public class CustomIdleFishCameraView extends RelativeLayout {
    /**
     * Compared against mConfig.buttonFeatures in bindCameraUseCases: BOTH and ONLY_CAPTURE bind
     * the photo use cases, while any other value takes the video branch.
     */
    public static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    public static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    public static final int BUTTON_STATE_BOTH = 0x103;
    private final static String TAG = CustomIdleFishCameraView.class.getSimpleName();
    // 闪关灯状态常量：0：关，1：开
    private static final int TYPE_FLASH_OFF = 0;
    private static final int TYPE_FLASH_ON = 1;
    /**
     * Created lazily by getBackgroundHandler, so the worker thread starts only when the first
     * photo is removed.
     */
    private Handler sWorkerHandler;
    /**
     * Read each time ImageCapture is rebuilt, so the flash choice survives a lens switch.
     */
    private int type_flash = TYPE_FLASH_OFF;
    private int useCameraCases = CameraSelector.LENS_FACING_BACK;
    private CameraListener mCameraListener;
    private ImageCallbackListener mImageCallbackListener;
    private ClickListener mOnClickListener;
    /**
     * Replaced on every bind and null until the first bind succeeds; setFlashMode and the
     * orientation callback check it for null.
     */
    private ImageCapture mImageCapture;
    private PreviewView mCameraPreviewView;
    private ImageView mSwitchCamera;
    private ImageView mFlashLamp;
    private ImageView mImagePreview;
    private ImageView mImageClose;
    private ImageView mAspectRatio;
    private CaptureLayout mCaptureLayout;
    private RecyclerView mRvGallery;
    private LinearLayout mBottomBar;
    private TextView mTvPictureRight;
    private PictureSelectionConfig mConfig;
    private DisplayOrientationDetector mDisplayOrientationDetector;
    /**
     * Set from config in initCamera, flipped by toggleCamera, and read when building the
     * CameraSelector.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Photos of this session, kept in the same order as the gallery strip; its size is capped by
     * maxSelectNum in takePictures.
     */
    private List<LocalMedia> mSelectList = new ArrayList<>();
    private PictureWeChatPreviewGalleryAdapter mGalleryAdapter;

    /**
     * Filled asynchronously by the listener in initCamera; stays null if permission was missing or
     * the future failed.
     */
    private ProcessCameraProvider mCameraProvider;

    public CustomIdleFishCameraView(@NonNull Context context) {
        this(context, null);
    }

    public CustomIdleFishCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomIdleFishCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the layout's children directly to this RelativeLayout.
        inflate(getContext(), R.layout.picture_custom_idle_fish_camera_view, this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.picture_color_black));
        mCameraPreviewView = findViewById(R.id.cameraPreviewView);
        mSwitchCamera = findViewById(R.id.image_switch);
        mFlashLamp = findViewById(R.id.image_flash);
        mImagePreview = findViewById(R.id.image_preview);
        mImageClose = findViewById(R.id.image_close);
        mAspectRatio = findViewById(R.id.image_aspect_ratio);
        mAspectRatio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAspectRatio();
            }
        });
        // Starts hidden; resetCaptureLayout makes it visible again.
        mAspectRatio.setVisibility(GONE);
        mCaptureLayout = findViewById(R.id.capture_layout);
        mRvGallery = findViewById(R.id.rv_gallery);
        mBottomBar = findViewById(R.id.bottomTooBar);
        mSwitchCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCamera();
            }
        });
        mFlashLamp.setOnClickListener(view -> setFlashMode());
        mConfig = PictureSelectionConfig.getInstance();
        mImageClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick();
                }
            }
        });

        // Forwards each display rotation to the current capture use case so saved photos follow
        // the screen orientation.
        mDisplayOrientationDetector = new DisplayOrientationDetector(getContext()) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                if (mImageCapture != null) {
                    mImageCapture.setTargetRotation(displayOrientation);
                }
            }
        };

        mTvPictureRight = findViewById(R.id.picture_right);
        mTvPictureRight.setBackgroundResource(R.drawable.picture_send_button_bg);
        WrapContentLinearLayoutManager wrapContentLayoutManager = new WrapContentLinearLayoutManager(getContext());
        wrapContentLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRvGallery.setLayoutManager(wrapContentLayoutManager);
        mRvGallery.addItemDecoration(new GridSpacingItemDecoration(Integer.MAX_VALUE, ScreenUtils.dip2px(getContext(), 8), false));
        mGalleryAdapter = new PictureWeChatPreviewGalleryAdapter(mConfig);
        mRvGallery.setAdapter(mGalleryAdapter);
        // Tapping a thumbnail swaps the camera controls for a full-size view of that photo.
        mGalleryAdapter.setItemClickListener((position, media, v) -> {
            hideCaptureLayout();
            showPreview(media);
        });

        mGalleryAdapter.setItemRemoveListener((media, position) -> removeDataFromToolBar(media, position));

        mTvPictureRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraListener != null) {
                    mCameraListener.onPictureSuccess(mSelectList);
                }
            }
        });

        mCaptureLayout.setBackBtnShow(false);
        mCaptureLayout.setCaptureListener(new CaptureListener() {
            @Override
            public void takePictures() {
                // With maxSelectNum 9, the tenth press shows the toast instead of capturing.
                if (mSelectList.size() < mConfig.maxSelectNum) {
                    handleTakePicture();
                } else {
                    Toast.makeText(getContext(), "最多只能拍" + mConfig.maxSelectNum + "张", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void recordShort(long time) {

            }


            @Override
            public void recordStart() {

            }

            @Override
            public void recordError() {

            }

            @Override
            public void recordZoom(float zoom) {

            }

            @Override
            public void onCameraIconClick(boolean isCameraDismiss) {
                // true brings back the preview if it was hidden; false clears the strip selection
                // and restores the camera controls.
                if (isCameraDismiss) {
                    if (mImagePreview.getVisibility() == INVISIBLE) {
                        mImagePreview.setVisibility(VISIBLE);
                    }
                } else {
                    mGalleryAdapter.setSelectedItem(null);
                    resetCaptureLayout();
                }
            }

            @Override
            public void recordEnd(long time) {

            }
        });

    }

    /**
     * Messages must carry a file path in obj; the worker deletes that file if it still exists,
     * keeping disk work off the main thread.
     */
    private Handler getBackgroundHandler() {
        if (sWorkerHandler == null) {
            HandlerThread thread = new HandlerThread("CameraViewWorker");
            thread.start();
            sWorkerHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg == null) {
                        return;
                    }
                    String filePath = (String) msg.obj;
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            };
        }
        return sWorkerHandler;
    }

    /**
     * Rebinds when the capture use case is not bound, for example after a failed bind.
     * Does nothing until initCamera has set mCameraProvider.
     */
    void handleTakePicture() {
        if (mCameraProvider == null) {
            return;
        }
        if (!mCameraProvider.isBound(mImageCapture)) {
            bindCameraImageUseCases();
        }
        useCameraCases = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY;
        File mOutMediaFile = createImageFile();
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(mOutMediaFile).build();
        // Callbacks run on the main executor so handleTakePictureResult can update views; on error
        // the photo is only logged and the list is unchanged.
        mImageCapture.takePicture(outputFileOptions,
                ContextCompat.getMainExecutor(getContext()),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        // 照片
                        handleTakePictureResult(mOutMediaFile);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Log.i(TAG, "onError:" + exception.getLocalizedMessage());
                    }
                });
    }

    private void handleTakePictureResult(File file) {
        LocalMedia mCameraMedia = LocalMedia.parseLocalMedia(file.getPath(), 1, mConfig.chooseMode);

        mCameraMedia.setDelete(true);
        addDataToToolBar(mCameraMedia);

    }


    private void addDataToToolBar(LocalMedia mCameraMedia) {
        // The list is added to first, so the size in the label and the data given to the adapter
        // already include the new photo.
        mSelectList.add(mCameraMedia);

        // The first photo finds the bar GONE: it loads the whole list and slides the bar up from
        // one bar-height below over 150 ms; later photos only append.
        if (mBottomBar.getVisibility() == GONE) {
            mGalleryAdapter.setNewData(mSelectList, true);
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(150);
            mBottomBar.setVisibility(VISIBLE);
            mBottomBar.startAnimation(animation);
        } else {
            mGalleryAdapter.appendMediaToData(mCameraMedia);
        }
        mTvPictureRight.setText(String.format("下一步(%s)", mSelectList.size()));
    }

    private void removeDataFromToolBar(LocalMedia media, int position) {
        mSelectList.remove(media);
        // If the removed photo was the one shown, selection moves to the previous photo: removing
        // a checked photo at position 2 of [a,b,c,d] leaves [a,b,d], and b becomes checked and
        // previewed. At position 0 the new first photo is chosen instead.
        if (media.isChecked()) {
            if (position > 0) {
                position--;
            }
            if (position < mSelectList.size()) {
                mSelectList.get(position).setChecked(true);
                showPreview(mSelectList.get(position));
            }
        }

        // With nothing left, the bar and preview are hidden, the capture button is re-enabled and
        // the camera controls come back.
        if (mSelectList.size() == 0) {
            mBottomBar.setVisibility(GONE);
            if (mImagePreview.getVisibility() == VISIBLE) {
                mImagePreview.setVisibility(INVISIBLE);
            }
            if (mCaptureLayout.isShowCameraBtn()) {
                mCaptureLayout.setOnlyButtonCaptureEnabled(true);
            }
            resetCaptureLayout();
        }
        // Deletion runs after the list and views are updated, on the worker thread, using the
        // removed photo's path.
        getBackgroundHandler().obtainMessage(0, media.getPath()).sendToTarget();
        mTvPictureRight.setText(String.format("下一步(%s)", mSelectList.size()));
    }


    /**
     * Counterpart of hideCaptureLayout: hides the full-size preview and shows every camera control
     * again.
     */
    private void resetCaptureLayout() {
        mImagePreview.setVisibility(INVISIBLE);
        mSwitchCamera.setVisibility(VISIBLE);
        mFlashLamp.setVisibility(VISIBLE);
        mImageClose.setVisibility(VISIBLE);
        mAspectRatio.setVisibility(VISIBLE);
    }

    private void hideCaptureLayout() {
        mSwitchCamera.setVisibility(GONE);
        mFlashLamp.setVisibility(GONE);
        mImageClose.setVisibility(GONE);
        mAspectRatio.setVisibility(GONE);
        // The capture button is disabled only while the camera icon is not offered, and
        // removeDataFromToolBar re-enables it once the list is empty.
        if (!mCaptureLayout.isShowCameraBtn()){
            mCaptureLayout.setOnlyButtonCaptureEnabled(false);
        }
    }

    private void showPreview(LocalMedia localMedia) {
        // The preview becomes visible even without a global imageEngine; in that case no image is
        // loaded into it.
        mGalleryAdapter.setSelectedItem(localMedia);
        mImagePreview.setVisibility(VISIBLE);
        Log.i(TAG, "media:" + localMedia.getPath());
        if (PictureSelectionConfig.imageEngine != null) {
            PictureSelectionConfig.imageEngine.loadImage(getContext(), localMedia.getPath(), mImagePreview);
        }
    }


    /**
     * 切换前后摄像头
     */
    public void toggleCamera() {
        // Flips between front and back, then rebinds so a new CameraSelector is built; the flash
        // setting carries over through type_flash.
        lensFacing = CameraSelector.LENS_FACING_FRONT == lensFacing ?
                CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
        bindCameraUseCases();
    }


    private void bindCameraUseCases() {
        if (mConfig.buttonFeatures == CustomIdleFishCameraView.BUTTON_STATE_BOTH || mConfig.buttonFeatures == CustomIdleFishCameraView.BUTTON_STATE_ONLY_CAPTURE) {
            bindCameraImageUseCases();
        } else {
            bindCameraVideoUseCases();
        }
    }

    private void bindCameraImageUseCases() {
        try {
            // The screen size picks the aspect ratio shared by preview, analysis and capture, so
            // all three crop alike.
            int mScreenWidth = ScreenUtils.getScreenWidth(getContext());
            int mScreenHeight = ScreenUtils.getScreenHeight(getContext());
            int mAspectRatioPhoto = aspectRatio(mScreenWidth, mScreenHeight);


            Preview cameraPreview = new Preview.Builder()
                    .setTargetAspectRatio(mAspectRatioPhoto)
                    .build();

            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
            // Everything is unbound before rebinding, so a lens switch replaces the old use cases
            // instead of adding to them.
            mCameraProvider.unbindAll();

            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetAspectRatio(mAspectRatioPhoto)
                    .build();


            mImageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setFlashMode(type_flash == TYPE_FLASH_ON ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF)
                    .setTargetAspectRatio(mAspectRatioPhoto)
                    .build();
            // The context must be a LifecycleOwner; otherwise the cast throws, the catch below
            // logs it, and mImageCapture is left unbound until handleTakePicture tries again.
            mCameraProvider.bindToLifecycle(((LifecycleOwner) getContext()), cameraSelector, cameraPreview, mImageCapture, imageAnalysis);
            // The surface provider is attached after binding so the preview starts drawing into
            // mCameraPreviewView.
            cameraPreview.setSurfaceProvider(mCameraPreviewView.getSurfaceProvider());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindCameraVideoUseCases() {
    }

    private int aspectRatio(int width, int height) {
        // For 1080x2340 the ratio is 2.167; it is 0.833 from 4:3 and 0.389 from 16:9, so 16:9 is
        // chosen. For 1536x2048 the ratio is exactly 4:3, and a tie also goes to 4:3.
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - 4.0 / 3.0) <= Math.abs(previewRatio - 16.0 / 9.0)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    private void setFlashMode() {
        // Before the first bind there is no capture use case, so the tap is ignored and neither
        // the icon nor type_flash changes.
        if (mImageCapture == null) {
            return;
        }

        // Each call toggles the flag, then updates the icon and the live capture use case to
        // match.
        type_flash = type_flash == TYPE_FLASH_OFF ? TYPE_FLASH_ON : TYPE_FLASH_OFF;

        switch (type_flash) {
            case TYPE_FLASH_ON:
                mFlashLamp.setImageResource(R.drawable.picture_ic_flash_on);
                mImageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                break;
            case TYPE_FLASH_OFF:
                mFlashLamp.setImageResource(R.drawable.picture_ic_flash_off);
                mImageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                break;
        }
    }

    public void initCamera() {

        // The lens is chosen before the permission check, so it is set even when the method
        // returns early.
        lensFacing = mConfig.isCameraAroundState ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;

        // Without CAMERA permission nothing is bound and mCameraProvider stays null; initCamera
        // must be called again once permission is granted.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        // The provider arrives asynchronously, and the listener runs on the main thread, where it
        // stores the provider and binds.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    mCameraProvider = cameraProviderFuture.get();
                    bindCameraUseCases();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    public File createImageFile() {
        // On Android Q and later the photo goes into the app's disk cache directory, which is
        // created if it is missing.
        if (SdkVersionUtils.checkedAndroid_Q()) {
            String diskCacheDir = PictureFileUtils.getDiskCacheDir(getContext());
            File rootDir = new File(diskCacheDir);
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
            String suffixFormat;
            if (!TextUtils.isEmpty(mConfig.cameraImageFormat)) {
                // "image/png" becomes ".png", while a value such as ".webp" is used exactly as
                // given.
                suffixFormat = mConfig.cameraImageFormat.startsWith("image/")
                        ? mConfig.cameraImageFormat.replaceAll("image/", ".")
                        : mConfig.cameraImageFormat;

            } else {
                // A suffixType that does not start with "image/" is ignored, and ".jpg" is used
                // instead.
                suffixFormat = mConfig.suffixType.startsWith("image/")
                        ? mConfig.suffixType.replaceAll("image/", ".")
                        : ".jpg";
            }
            // The name is IMG_ followed by DateUtils' generated part and the chosen suffix.
            String fileName = DateUtils.getCreateFileName("IMG_") + suffixFormat;
            return new File(rootDir, fileName);
        } else {
            // Below Q, cameraImageFormat is preferred, suffixType is the fallback, and file
            // placement is left to PictureFileUtils with outPutCameraPath.
            String cameraFormat = TextUtils.isEmpty(mConfig.cameraImageFormat) ? mConfig.suffixType : mConfig.cameraImageFormat;
            return PictureFileUtils.createCameraFile(getContext(), PictureMimeType.ofImage(), "", cameraFormat, mConfig.outPutCameraPath);
        }
    }


    /**
     * 取消预览的图片
     */
    public void onCancelMedia() {

    }

    /**
     * 设置监听
     *
     * @param cameraListener
     */
    public void setCameraListener(CameraListener cameraListener) {
        // Receives the whole session list when the "next" button is pressed.
        mCameraListener = cameraListener;
    }

    /**
     * 设置返回按钮监听
     *
     * @param clickListener
     */
    public void setOnClickListener(ClickListener clickListener) {
        // Invoked by the close button; this overload takes a ClickListener and is separate from
        // View's own setOnClickListener.
        mOnClickListener = clickListener;
    }

    private void changeAspectRatio() {

    }


    public void setImageCallbackListener(ImageCallbackListener mImageCallbackListener) {
        this.mImageCallbackListener = mImageCallbackListener;
    }


}
