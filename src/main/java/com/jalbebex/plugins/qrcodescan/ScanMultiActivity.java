/*
 * Runs a full-screen camera scanner that decodes inside a centered frame. It also offers a bottom
 * strip of ScanModel tabs, an album picker, a flashlight toggle and an optional camera button.
 * Every path ends in returnResult, which answers the caller with one ScanModel. initData reads the
 * setup from intent extras, and mScene picks the behavior: in scene 0 a tab tap ends the screen
 * itself, while other scenes use taps only to change the description. Live results from RemoteView
 * and album decodes both pass through scanResult, which beeps and, after 250 ms, calls
 * realScanResult to fill in the value and format.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.jalbebex.scm.R;
import com.jalbebex.tools.FileHelper;

import java.util.ArrayList;

/**
 * Full-screen multi-mode scanner. A scan or a chosen tab answers the caller with result code 2 and
 * a ScanModel under "scanCameraResult"; close ends it with no answer.
 */
public class ScanMultiActivity extends Activity {

  /**
   * Side of the scan frame in dp; initView multiplies it by screen density, so density 3 gives a
   * 720 px square.
   */
  final int SCAN_FRAME_SIZE = 240;

  // Image PhotoRequest
  private static final int REQUEST_CODE_PHOTO = 0X1113;

  private FrameLayout mFrameLayout;

  private LinearLayout mImageView;

  private ImageView mImageClose;

  private RecyclerView mRecyclerView;

  private BottomTabAdapter mAdapter;

  private int mCurrentSelect;

  private int mScreenWidth;

  private int mScreenHeight;

  private ArrayList<ScanModel> configList;

  private ScanModel mCameraConfig;

  private RemoteView mRemoteView;

  private BeepManager mBeepManager;

  private LinearLayout mBottomView;

  private RelativeLayout mScanView;

  private TextView mScanDesc;

  private LinearLayout mCameraView;

  private int mScene;

  private String mScanDescText;

  private ImageView mFlashBtn;

  /**
   * Index 0 is shown after the light is switched on and index 1 after it is switched off,
   * following the flash button's click branches.
   */
  private int[] img=new int[] {R.drawable.flashlight_on ,R.drawable.flashlight_off};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The no-title feature has to be requested before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.scan_multi_view);
    // The order matters. initData must fill configList, mCurrentSelect and mScene before initView
    // builds the adapter, and bindView needs the views initView found.
    initData();
    initView(savedInstanceState);
    bindView();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // RemoteView receives every lifecycle callback, so its camera preview starts, pauses and stops
    // together with the activity.
    mRemoteView.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    mRemoteView.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // updatePrefs here pairs with close in onPause, so the beep setup is rebuilt on each resume.
    mBeepManager.updatePrefs();
    mRemoteView.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mBeepManager.close();
    mRemoteView.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mBeepManager = null;
    mRemoteView.onDestroy();
  }

  /**
   * Decode the image picked from the album.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Bitmap scanBitmap = null;
    // Only a successful album pick is handled; a cancelled pick leaves the scanner running with no
    // answer.
    if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_PHOTO)) {
      String photoPath = FileHelper.getRealPath(data.getData(), this);
      // If the picked URI cannot be turned into a path, nothing is returned and the scanner stays
      // open.
      if (TextUtils.isEmpty(photoPath)) {
          return;
      }
      // The local album is first parsed and requires a certain time.
      // The decode below runs on the calling thread, so the dialog stays up until decoding
      // returns.
      ProgressDialog progressDialog = ProgressDialog.show(this, "","加载中");
      scanBitmap = ScanUtil.compressBitmap(this, photoPath);
      HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
              .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).setPhotoMode(true).create();
      HmsScan[] hmsScan = ScanUtil.decodeWithBitmap(this, scanBitmap, options);
      progressDialog.dismiss();
      // Only the first decoded code is used. If nothing readable is found, the selected tab's
      // model is returned with no value set, so the caller still gets an answer.
      if (hmsScan != null && hmsScan.length > 0 && !TextUtils.isEmpty(hmsScan[0].getOriginalValue())) {
        scanResult(hmsScan[0], true);
      }else {
        returnResult(configList.get(mCurrentSelect));
      }
    }
  }


  private void bindView(){
    mRecyclerView.setAdapter(mAdapter);
    mAdapter.setListener(new BottomTabAdapter.OnTabSelectedListener() {
      @Override
      public void onTabSelected(int position) {
        mCurrentSelect = position;
        changeView();
      }
    });
    // Scene 0 takes its description from the intent and hides the album button. Other scenes show
    // the album and camera buttons on a black bar, and changeView fills the description from the
    // selected tab straight away.
    if (mScene == 0) {
      mScanDesc.setText(mScanDescText);
      mImageView.setVisibility(View.GONE);
    } else {
      mImageView.setVisibility(View.VISIBLE);
      mCameraView.setVisibility(View.VISIBLE);
      mBottomView.setBackgroundColor(Color.BLACK);
      changeView();
    }

    // Set light visible callback.
    mRemoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
      @Override
      public void onVisibleChanged(boolean visible) {
        // The flash button is revealed only when the light becomes available and is never hidden
        // again here.
        if (visible) {
          mFlashBtn.setVisibility(View.VISIBLE);
        }
      }
    });

    // Image from album.
    mImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickImage();
      }
    });

    mImageClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Result callback
    mRemoteView.setOnResultCallback(new OnResultCallback() {
      @Override
      public void onResult(HmsScan[] result) {
        // A live result counts only if its first code has a non-empty value; any further codes are
        // ignored.
        if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
          scanResult(result[0],false);
        }
      }
    });

    mFlashBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getLightStatus is true while the light is on, so this branch turns it off and shows the
        // off icon.
        if(mRemoteView.getLightStatus()){
          mRemoteView.switchLight();
          mFlashBtn.setImageResource(img[1]);
        }else{
          mRemoteView.switchLight();
          mFlashBtn.setImageResource(img[0]);
        }
      }
    });

    mCameraView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cameraResult();
      }
    });

    // In scene 0 the camera button appears only when the caller passed a camera model; other
    // scenes have already made it visible.
    if (mCameraConfig != null) {
      mCameraView.setVisibility(View.VISIBLE);
    }
  }


  private void pickImage() {
    Intent intent = new Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    // The picked image comes back through onActivityResult under REQUEST_CODE_PHOTO.
    startActivityForResult(intent, REQUEST_CODE_PHOTO);
  }


  private void cameraResult() {
    returnResult(mCameraConfig);
  }


  /**
   * Every answer goes through here: the model goes into the result extra with the multi-camera
   * result code, and the activity finishes.
   */
  private void returnResult(ScanModel scanModel) {
    Intent intent = new Intent();
    intent.putExtra(Constant.INTENT_MULTI_RESULT_SCAN_CAMERA, scanModel);
    setResult(Constant.RESULT_CODE_MULTI_CAMERA,intent);
    finish();
  }


  /**
   * The beep plays at once, and the result is delivered 250 ms later through a Handler on the
   * calling thread's looper.
   */
  private void scanResult(final HmsScan hmsScan, final boolean toAlbum) {
    mBeepManager.playBeepSoundAndVibrate();
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        realScanResult(hmsScan,toAlbum);
      }
    }, 250);
  }

  /**
   * In scene 0 a tab tap ends the flow: type 2 opens the album, and any other type is returned at
   * once with no scanned value. Other scenes only update the description text.
   */
  private void changeView() {
    ScanModel scanModel = configList.get(mCurrentSelect);
    if (mScene == 0) {
      if (scanModel.getType() == 2) {
        pickImage();
      } else {
        returnResult(scanModel);
      }
    } else {
      mScanDesc.setText(scanModel.getDesc());
    }
  }


  private void initData() {
    Intent intent = getIntent();
    // The default selection is 0; it indexes configList, so it must lie inside the list.
    mCurrentSelect = intent.getIntExtra(Constant.INTENT_MULTI_SCAN_DEFAULT,0);
    // The list must be present, because the adapter, changeView, realScanResult and the album
    // fallback all use it.
    configList = intent.getParcelableArrayListExtra(Constant.INTENT_MULTI_SCAN_LIST);
    mCameraConfig = intent.getParcelableExtra(Constant.INTENT_MULTI_SCAN_CAMERA);
    mScene = intent.getIntExtra(Constant.INTENT_MULTI_SCAN_SCENE,0);
    mScanDescText = intent.getStringExtra(Constant.INTENT_MULTI_SCAN_DESC);
  }

  private void initView(final Bundle bundle) {
    mFlashBtn = findViewById(R.id.flush_btn);
    mBottomView = findViewById(R.id.bottomView);
    mRecyclerView = findViewById(R.id.recycleView);
    mScanView = findViewById(R.id.scanView);
    mScanDesc = findViewById(R.id.scan_desc);
    mCameraView = findViewById(R.id.camera_view);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(ScanMultiActivity.this, RecyclerView.HORIZONTAL, false));
    mFrameLayout = findViewById(R.id.rim);
    mImageView = findViewById(R.id.image_view);
    mImageClose = findViewById(R.id.image_close);

    mBeepManager = new BeepManager(ScanMultiActivity.this);
    // The adapter gets the starting selection and the scene, and reports taps back through the
    // listener set in bindView.
    mAdapter = new BottomTabAdapter(configList, mCurrentSelect,mScene);

    float density = this.getResources().getDisplayMetrics().density;
    mScreenWidth = this.getResources().getDisplayMetrics().widthPixels;
    mScreenHeight = this.getResources().getDisplayMetrics().heightPixels;

    Rect rect = new Rect();
    // The frame is centered on the screen: at 1080x1920 and density 3 the side is 720, giving left
    // 180, right 900, top 600 and bottom 1320.
    rect.left = mScreenWidth / 2 - (int) (density * SCAN_FRAME_SIZE) / 2;
    rect.right = mScreenWidth / 2 + (int) (density * SCAN_FRAME_SIZE) / 2;
    rect.top = mScreenHeight / 2 - (int) (density * SCAN_FRAME_SIZE) / 2;
    rect.bottom = mScreenHeight / 2 + (int) (density * SCAN_FRAME_SIZE) / 2;

    mRemoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(HmsScan.ALL_SCAN_TYPE).build();
    mFlashBtn = findViewById(R.id.flush_btn);
    // Load the customized view to the activity.
    mRemoteView.onCreate(bundle);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // RemoteView fills the rim container, so the preview takes up the whole frame layout.
    mFrameLayout.addView(mRemoteView, params);
  }

  private void realScanResult(final HmsScan hmsScan, final boolean toAlbum) {
    ScanModel scanModel = null;
    // A live scan in scene 0 builds a fresh type 1 model with the intent description. An album
    // scan in scene 0, or any scan in other scenes, writes into the selected tab's model taken
    // from configList.
    if (mScene == 0) {
      if (toAlbum) {
        scanModel =  configList.get(mCurrentSelect);
      } else {
        scanModel = new ScanModel();
        scanModel.setName("扫一扫");
        scanModel.setDesc(mScanDescText);
        scanModel.setType(1);
      }
    } else {
      scanModel = configList.get(mCurrentSelect);
    }
    scanModel.setValue(hmsScan.getOriginalValue());
    scanModel.setFormat(hmsScan.getScanType());
    returnResult(scanModel);
  }
}
