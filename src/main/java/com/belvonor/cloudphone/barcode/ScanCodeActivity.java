/*
 * Scans a barcode in one of three ways and hands the result back to the caller: live camera
 * decoding through ZXing's CaptureManager, decoding an image picked from the gallery, or typed
 * entry in InputCodeActivity. Gallery images are loaded, downscaled and decoded on a dedicated
 * HandlerThread, and the outcome is posted back to the main-thread handler, which sets the result
 * and finishes. Every success returns a three-slot string array under
 * Constants.EXTRA_BARCODE_DATA. A 30-second timer started in initData ends the screen with a
 * timeout code if nothing is returned first. Denied camera or storage permission leads to a dialog
 * that can open system settings, and returning from settings re-runs the same permission check.
 */
package com.belvonor.cloudphone.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * Implements TorchListener so the flashlight button label follows the torch state the scanner view
 * reports.
 */
public class ScanCodeActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener {
    /**
     * Permission requests and activity results share these codes; the settings codes differ from
     * the request codes so onActivityResult knows which permission to check again.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 0;
    private static final int REQUEST_CODE_SETTINGS_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 2;
    private static final int REQUEST_CODE_SETTINGS_STORAGE_PERMISSION = 3;
    private static final int REQUEST_CODE_SELECT_IMAGE = 4;
    private static final int REQUEST_CODE_INPUT_CODE = 5;
    private static final String TAG = "ScanCodeActivity";
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private ViewfinderView viewfinderView;
    private TextView switchFlashlight;
    /**
     * Kept because initCapture may run later, from the permission callback, and still needs the
     * state passed to initData.
     */
    Bundle savedInstanceState;

    private String mSelectImagePath;

    /**
     * Both entries are requested together on the first camera check, but only the camera grant
     * decides whether scanning starts.
     */
    private String[] permissionList = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    AlertDialog permissionDialog;
    private Handler   mMainUiHandler;
    private Runnable  dismissTipRunnable;
    private Runnable finishRunnable;
    /**
     * Start of the 30-second window; inputCode uses it to pass the time that is left.
     */
    private long startTime;

    @Override
    protected void initData(Bundle savedInstanceState) {
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);
        switchFlashlight = findViewById(R.id.switch_flashlight);
        viewfinderView = findViewById(R.id.zxing_viewfinder_view);
        if (!hasFlash()) {
            switchFlashlight.setVisibility(View.GONE);
        }
        this.savedInstanceState = savedInstanceState;

        // Starts capture at once if the camera is allowed, otherwise defers it to
        // onRequestPermissionsResult.
        checkCameraPermission();

        // Built here so it exists before any gallery decode calls showDialog.
        progDialog = new ProgressDialog(this);

        mMainUiHandler = new Handler();
        // After 30000 ms without a result the activity closes with the timeout code and a toast
        // asking the user to scan again; onDestroy removes it so it cannot fire later.
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                setResult(CloudPhoneContents.TAG_SCAN_RESULT_CODE_TIMEOUT);
                finish();
                ToastUtils.showToast("扫码超时，请重新扫码");
            }
        };
        mMainUiHandler.postDelayed(finishRunnable, 30000);
        startTime = System.currentTimeMillis();
        // Gallery images are decoded on this thread so loading and scaling a large bitmap does not
        // block the UI; onDestroy quits its looper.
        final HandlerThread thread = new HandlerThread("ScanCodeActivity.DecodeHandler");
        thread.start();
        mDecodeHandler = new DecodeHandler(thread.getLooper());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int sideLength = getResources().getDimensionPixelOffset(R.dimen.dp_300);
        // Top edge of a 300 dp square centred vertically, e.g. height 2000 px and side 900 px give
        // 1000 - 450 = 550; because the square is centred, this is also the gap below it.
        int screenMiddleTop = height / 2 - sideLength / 2;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) switchFlashlight.getLayoutParams();
        int dp20 = getResources().getDimensionPixelOffset(R.dimen.dp_20);
        // The flashlight margin is that gap plus 20 dp, and the prompt margin below is the gap
        // minus 45 dp.
        layoutParams.bottomMargin = screenMiddleTop + dp20;
        switchFlashlight.setLayoutParams(layoutParams);

        TextView tvScanPrompt = findViewById(R.id.scan_prompt);
        layoutParams = (RelativeLayout.LayoutParams) tvScanPrompt.getLayoutParams();
        int dp45 = getResources().getDimensionPixelOffset(R.dimen.dp_45);
        layoutParams.bottomMargin = screenMiddleTop - dp45;
        tvScanPrompt.setLayoutParams(layoutParams);
    }

    private void checkCameraPermission() {
        if (hasCameraPermission()) {
            initCapture();
        } else {
            ActivityCompat.requestPermissions(this, permissionList, REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    private boolean hasCameraPermission() {
        // Below Android M permissions are granted at install time, so the check counts as passed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called only once camera permission is held; until then capture stays null, which is why the
     * lifecycle methods check it.
     */
    private void initCapture() {
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (capture != null) {
            capture.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (capture != null) {
            capture.onPause();
        }
        // Turning the torch off also fires onTorchOff, which resets the button label.
        barcodeScannerView.setTorchOff();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (capture != null) {
            capture.onDestroy();
        }

        // Pending decode requests are dropped and the worker looper is quit so the thread ends
        // with the activity.
        mDecodeHandler.removeCallbacksAndMessages(null);
        mDecodeHandler.getLooper().quitSafely();

        // Removes the timeout and any pending tip dismissal so neither runs after destroy.
        mMainUiHandler.removeCallbacks(finishRunnable);
        if (dismissTipRunnable != null) {
            mMainUiHandler.removeCallbacks(dismissTipRunnable);
        }
        dismissTipDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capture != null) {
            capture.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Lets the scanner view handle the key first and falls back to default handling when it
        // does not consume it.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Dispatches by view id; ids not listed are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_back:
                finish();
                break;
            case R.id.select_image:
                selectImage();
                break;
            case R.id.switch_flashlight:
                switchFlashlight();
                break;
            case R.id.input_code:
                inputCode();
                break;
        }
    }

    public void switchFlashlight() {
        // The label doubles as the torch state: if it shows the turn-on text the torch is off.
        // onTorchOn and onTorchOff keep it in sync.
        if (getString(R.string.turn_on_flashlight).equals(switchFlashlight.getText())) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }

    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void selectImage() {
        checkStoragePermission();
    }

    private void checkStoragePermission() {
        if (hasStoragePermission()) {
            openGallery();
        } else {
            // Only storage is requested here, so grantResults[0] is its result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
    }

    public void inputCode() {
        Intent intent = new Intent(this, InputCodeActivity.class);
        // Remaining milliseconds of the timeout, e.g. started 12000 ms ago gives 30000 - 12000 =
        // 18000.
        intent.putExtra(Constants.EXTRA_SCAN_TIME, 30000L - System.currentTimeMillis() + startTime);
        startActivityForResult(intent, REQUEST_CODE_INPUT_CODE);
    }

    @Override
    public void onTorchOn() {
        switchFlashlight.setText(R.string.turn_off_flashlight);
    }

    @Override
    public void onTorchOff() {
        switchFlashlight.setText(R.string.turn_on_flashlight);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            boolean granted = false;
            // The request carried two permissions, so the CAMERA entry is searched for; a storage
            // denial here does not stop scanning. Empty arrays, as from an interrupted request,
            // leave granted false and show the dialog.
            for (int i = 0; i < permissions.length; ++i) {
                if (Manifest.permission.CAMERA.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }

            if (granted) {
                initCapture();
            } else {
                showPermissionDialog(REQUEST_CODE_CAMERA_PERMISSION);
            }
        } else if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // Empty grantResults count as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                showPermissionDialog(REQUEST_CODE_STORAGE_PERMISSION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Back from settings: check again, which either starts capture or asks once more.
            case REQUEST_CODE_SETTINGS_CAMERA_PERMISSION:
                checkCameraPermission();
                break;
            case REQUEST_CODE_SETTINGS_STORAGE_PERMISSION:
                checkStoragePermission();
                break;
            case REQUEST_CODE_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The path is null for an unreadable uri; detectBarCode then returns null and
                    // the failure tip appears. The spinner stays up until the worker posts back.
                    mSelectImagePath = getImagePath(data.getData());
                    Log.i(TAG, "mSelectImagePath: " + mSelectImagePath);
                    showDialog();
                    final Message msg = mDecodeHandler.obtainMessage();
                    msg.what = MSG_DECODE_BARCODE;
                    msg.obj = mSelectImagePath;
                    mDecodeHandler.sendMessage(msg);
                }
                break;
            case REQUEST_CODE_INPUT_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String result = data.getStringExtra(InputCodeActivity.EXTRA_RESULT);
                        if (!TextUtils.isEmpty(result)) {
                            Intent intent = new Intent();
                            // Same three-slot layout as a gallery result: trimmed text, empty
                            // format, empty image path.
                            intent.putExtra(Constants.EXTRA_BARCODE_DATA, new String[]{result.trim(), "", ""});
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } else if (resultCode == CloudPhoneContents.TAG_SCAN_RESULT_INPUT_BACK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Runs on the decode thread. Returns null when the path is null, the file cannot be decoded
     * into a bitmap, or the decoder finds nothing.
     */
    private BarCodeResult detectBarCode(String srcFilePath) {
        Log.d(TAG, "detectBarCode(): imagePath= " + srcFilePath);
        BarCodeResult detectResult = null;

        // The do/while(false) lets the null-path case break out to the single return.
        do {
            if (srcFilePath == null) {
                break;
            }

            Bitmap srcBitmap = null;
            // 1、bitmap 加载
            srcBitmap = BitmapFactory.decodeFile(srcFilePath);
            if (srcBitmap != null) {
                Log.d(TAG, "detectBarCode(): org imageSize= " + srcBitmap.getWidth() + " x " + srcBitmap.getHeight());

                // 优化: bitmap 长边大于500.0 应缩放成 500.0 ，短边按原比例缩放
                if (srcBitmap.getWidth() > MAX_QRCODE_SIZE ||
                        srcBitmap.getHeight() > MAX_QRCODE_SIZE) {
                    // Shrinks so the long side is at most MAX_QRCODE_SIZE, keeping decode time and
                    // memory bounded.
                    srcBitmap = resizeBitmap(srcBitmap);
                }
            }

            final BarCodeDecode qrDetect = new BarCodeDecode();

            if (srcBitmap != null) {
                Log.d(TAG, "detectBarCode(): final imageSize= " + srcBitmap.getWidth() + " x " + srcBitmap.getHeight());
                detectResult = qrDetect.zxingDecode(srcBitmap, srcBitmap.getWidth(), srcBitmap.getHeight());
            }
        } while (false);

        return detectResult;
    }

    /**
     * Upper bound in pixels on the longer side of a bitmap passed to the decoder.
     */
    final int MAX_QRCODE_SIZE = 500;
    private final int MSG_DECODE_BARCODE = 1;
    private DecodeHandler mDecodeHandler;
    /**
     * Handles decode requests on the worker looper; the result is posted to mMainUiHandler because
     * dismissing dialogs, setResult and finish need the UI thread.
     */
    private class DecodeHandler extends Handler {
        public DecodeHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DECODE_BARCODE) {
                final String selectImagePath = (String) msg.obj;
                BarCodeResult barCodeResult = detectBarCode(selectImagePath);
                mMainUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        // Success needs decoded text; the array carries the text, the ZXing format
                        // name and the source path.
                        if (barCodeResult != null && barCodeResult.getZxingResult() != null && barCodeResult.getZxingResult().getText() != null) {
                            Intent intent = new Intent();
                            intent.putExtra(Constants.EXTRA_BARCODE_DATA, new String[]{barCodeResult.getZxingResult().getText(),
                                    barCodeResult.getZxingResult().getBarcodeFormat().name(),
                                    selectImagePath});
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showTipsDialog(getResources().getString(R.string.fail_detect));
                            // Stored so onDestroy can remove it; the tip closes by itself after
                            // 2000 ms and scanning goes on.
                            dismissTipRunnable = () -> dismissTipDialog();
                            mMainUiHandler.postDelayed(dismissTipRunnable, 2000);
                        }
                    }
                });
            }
        }
    }

    /**
     * Scales to a long side of 500 with the aspect ratio kept, e.g. 2000x1000 becomes 500x250 and
     * 1000x2000 becomes 250x500. The source bitmap is recycled, so callers must use only the
     * returned one.
     */
    private Bitmap resizeBitmap(final Bitmap srcBmp) {
        Log.w(TAG, "resizeBitmap()");
        // -- 0、长边缩放到 500，短边按原比例缩放
        int newLongerSize = MAX_QRCODE_SIZE;
        // Landscape case: the width is the long side, and the height becomes 500 * h / w.
        int newShorterSize = 0;

        if (srcBmp.getWidth() > srcBmp.getHeight()) {
            // width 是长边
            newShorterSize = (int) (newLongerSize * ((double) srcBmp.getHeight() / srcBmp.getWidth()));
        } else {
            // Portrait or square case: the height is set to 500 and the width to 500 * w / h, so
            // the two variables end up as target width and target height.
            newShorterSize = newLongerSize;
            newLongerSize = (int) (newShorterSize * ((double) srcBmp.getWidth() / srcBmp.getHeight()));
        }

        // newLongerSize 为目标宽度，newShorterSize 为目标高度
        float scaleWidth = ((float) newLongerSize) * 1 / srcBmp.getWidth();
        // Scale factors are target over source size, e.g. 250 / 1000 = 0.25 for both axes of a
        // 1000x2000 image.
        float scaleHeight = ((float) newShorterSize) * 1 / srcBmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 创建图片形成新的bitmap
        Bitmap bmpResult = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
                srcBmp.getHeight(), matrix, false);

        // 以防万一，这里显式 free
        srcBmp.recycle();
        return bmpResult;
    }

    /**
     * file uris give their path, content uris are looked up in the media store, and any other
     * scheme gives null.
     */
    private String getImagePath(final Uri uri) {
        Log.i(TAG, "getImagePath uri: " + uri);
        if (null == uri) {
            return null;
        }

        final String scheme = uri.getScheme();
        String data = null;
        switch (scheme) {
            case ContentResolver.SCHEME_FILE:
                data = uri.getPath();
                break;
            case ContentResolver.SCHEME_CONTENT:
                data = getImagePathFromUri(uri);
                break;
            default:
                break;
        }

        return data;
    }

    /**
     * Reads the DATA column of the first row; returns null when the query gives no cursor or no
     * rows. The cursor is closed on both paths.
     */
    private String getImagePathFromUri(final Uri uri) {
        String imagePath = null;
        final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }

            cursor.close();
        }

        return imagePath;
    }

    /**
     * After a denial, offers to open settings. A camera denial sets finish so Cancel closes the
     * screen, since it cannot scan; a storage denial only closes the dialog.
     */
    private void showPermissionDialog(int requestCode) {
        Log.d(TAG, "showPermissionDialog");
        String tip = "";
        // Any earlier permission dialog is cancelled first so only one is shown.
        cancelDialog(permissionDialog);
        permissionDialog = null;
        int finalRequestCode = -1;
        boolean finish = false;
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION:
                tip = getString(R.string.request_single_permission_setting_manage, getString(R.string.permission_camera));
                finalRequestCode = REQUEST_CODE_SETTINGS_CAMERA_PERMISSION;
                finish = true;
                break;
            case REQUEST_CODE_STORAGE_PERMISSION:
                tip = getString(R.string.request_single_permission_setting_manage, getString(R.string.permission_storage));
                finalRequestCode = REQUEST_CODE_SETTINGS_STORAGE_PERMISSION;
                break;
        }

        // The dialog is built anew on each call, so its text, request code and finish flag are
        // this request's.
        if (permissionDialog == null) {
            final int finalRequestCode1 = finalRequestCode;
            final boolean finalFinish = finish;
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.hint)
                    .setMessage(tip)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialog(permissionDialog);
                            try {
                                // The settings request code comes back through onActivityResult,
                                // which checks the permission again; if settings cannot be opened
                                // the screen closes.
                                Utils.openSettingsPermissionActivity(ScanCodeActivity.this, finalRequestCode1);
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialog(permissionDialog);
                            if (finalFinish) {
                                finish();
                            }
                        }
                    })
                    .setCancelable(false).create();
        }

        permissionDialog.show();
        // Touching outside does not dismiss it, so the user must pick a button.
        permissionDialog.setCanceledOnTouchOutside(false);
    }

    private void cancelDialog(final Dialog dialog) {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Hooks for BaseActivity: no toolbar, not full screen, and this layout.
     */
    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_scan_code;
    }

    /**
     * Created in initData and reused for every gallery decode.
     */
    private ProgressDialog progDialog = null;

    public void showDialog() {
        Log.d(TAG, "jdoe->showDialog()");
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        // Back can dismiss the spinner, but the decode still runs and its result is still handled.
        progDialog.setCancelable(true);
        progDialog.setMessage(getString(R.string.processing));
        progDialog.show();
    }

    public void dismissDialog() {
        // dismiss is called after the worker posts back, whether the decode succeeded or not.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

}
