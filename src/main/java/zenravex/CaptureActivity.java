/*
 * Runs a barcode and QR scanning screen: a camera preview with a crop window whose on-screen
 * position is mapped into camera-resolution pixels for the CaptureHandler decoder. It also has a
 * scanner page whose text field takes input from a hardware scanner, and a dialog for typing a
 * code. Decoded, typed and cancelled results all leave through finishWithResult, which broadcasts
 * the text and a status code to this app's package and then finishes. The camera opens in onResume
 * or surfaceCreated, whichever comes once a surface exists, and closes in onPause after the decode
 * handler is stopped. The small listener classes in this package call back into its
 * package-private methods.
 */
package zenravex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.brisatix.upay.dialog.TextInputDialog;
import cn.brisatix.upay.util.DeviceUtil;
import cn.brisatix.upay.util.ResourceHelper;

import com.google.zxing.Result;

import java.io.IOException;
import java.lang.reflect.Field;

import zenravex.camera.CameraManager;
import zenravex.utils.BeepManager;
import zenravex.utils.CaptureHandler;
import zenravex.utils.InactivityTimer;

/**
 * 扫描界面
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback
{
    private static final String TAG = CaptureActivity.class.getSimpleName();

    //结果相关常量，调用者需要参照这个解析结果
    public static final String ARG_SCAN_RESULT       = "arg_scan_result";
    public static final String ARG_RESULT_CODE       = "arg_result_scan_code";
    /**
     * Optional boolean extra read in onCreate; when it is absent, the default of true for
     * scanLandscape stays.
     */
    public static final String ARG_SCAN_LANDSCAPE    = "arg_scan_landscape";
    /**
     * Used as the broadcast action, not as an extra; receivers match on it and then read
     * ARG_SCAN_RESULT and ARG_RESULT_CODE.
     */
    public static final String ARG_SCAN_FILTER       = "com.brisatix.upay.scan";
    /**
     * Values sent in ARG_RESULT_CODE; cancel results always carry an empty string as the text.
     */
    public static final int SCAN_SUCCESS = 200;
    public static final int SCAN_CANCEL  = 400;

    /**
     * Replaced with a new instance on every onResume and closed in onPause, so it is only usable
     * between those two calls.
     */
    private CameraManager cameraManager;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    /**
     * Null while paused, and also when opening the camera failed; created by initCamera and
     * stopped in onPause.
     */
    private CaptureHandler decodeHandler;
    private SurfaceView surfaceView = null;
    /**
     * Crop window in camera-resolution pixels; stays null until calculateCropRect has run once.
     */
    private Rect cropRect = null;
    /**
     * Tracks whether the preview surface exists, so onResume can open the camera at once instead
     * of waiting for surfaceCreated.
     */
    private boolean hasSurface = false;
    private RelativeLayout container;
    private RelativeLayout cropView;
    private RelativeLayout scannerPage;
    private ImageView scanLine;
    /**
     * Package-private so the input listeners can read its text and change its input type.
     */
    EditText inputText;
    private ResourceHelper resourceHelper;

    private boolean scanLandscape = true;  //是否以横屏模式用zxing直接扫码
    /**
     * Overwritten in onCreate from DeviceUtil; pad together with scanLandscape selects the
     * landscape layout and the horizontal scan line.
     */
    private boolean isPad = true;
    private boolean showScannerPage = false;  //外接扫码枪信息填写界面是否显示

    /**
     * Returns null while paused or when the camera failed to open.
     */
    public Handler getHandler() {
        return decodeHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //设置全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        resourceHelper = new ResourceHelper(getPackageName());

        //常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if(null != intent && intent.hasExtra(ARG_SCAN_LANDSCAPE))
            scanLandscape = intent.getBooleanExtra(ARG_SCAN_LANDSCAPE, true);
        isPad = DeviceUtil.isPad(this);

        // Read before inflating the views, because initViews shows the scanner page again when the
        // stored state says it was left open.
        showScannerPage = loadScannerPageState();

        // The landscape layout is used only when both isPad and scanLandscape are true; every
        // other case gets the portrait layout.
        int layoutId = (isPad && scanLandscape) ? resourceHelper.getLayout("upay_activity_capture_lan") : resourceHelper.getLayout("upay_activity_capture");
        setContentView(layoutId);

        // Needs the layout set just above, since every view is looked up by id in it.
        initViews();

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //相机管理工具初始化
        cameraManager = new CameraManager(getApplication());

        // Cleared so that initCamera builds a handler for the new CameraManager.
        decodeHandler = null;

        // surfaceView was found in initViews during onCreate, so this relies on onCreate having
        // run first.
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // 安装SurfaceHolder.Callback，等SurfaceHolder的创建、更改、销毁等
            surfaceHolder.addCallback(this);
        }

        //启动监视器
        inactivityTimer.onResume();
    }

    @Override
    protected void onPause() {
        // The handler is stopped and dropped here, so the next initCamera builds a fresh one.
        if (decodeHandler != null) {
            decodeHandler.quitSynchronously();
            decodeHandler = null;
        }

        //销毁监视器
        inactivityTimer.onPause();
        //停止beep声
        beepManager.close();
        //关闭摄像头
        cameraManager.closeDriver();

        // Without a surface, the callback registered in onResume is removed so a later
        // surfaceCreated cannot open the camera while paused; with a surface, it stays so
        // surfaceDestroyed can clear hasSurface.
        if (!hasSurface)
        {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is only paused in onPause and fully shut down here.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera below then throws IllegalStateException for it.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Only the first creation after a destroy opens the camera; hasSurface stays true until
        // surfaceDestroyed.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // onResume reads this to decide whether to wait for surfaceCreated, and onPause reads it
        // to decide whether to unregister the callback.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The beep plays before the activity finishes; the bundle argument is not read.
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        //每次内容解析完成之后刷新倒计时
        inactivityTimer.onActivity();
        //RawResult保存了解析到的二维码内容
        beepManager.playBeepSoundAndVibrate();
        finishWithResult(rawResult.getText(), SCAN_SUCCESS);
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surface callback can arrive after the camera is already open, so a second open is
        // skipped.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        // Opening, handler creation and the crop calculation share one try block. Any failure,
        // including a division by zero from a container not yet measured, shows the error dialog
        // instead of crashing.
        try {
            //打开Camera硬件设备
            cameraManager.openDriver(surfaceHolder);
            //创建一个handler对象
            if(null == decodeHandler)
                decodeHandler = new CaptureHandler(this, cameraManager, CaptureHandler.BARCODE_MODE | CaptureHandler.QRCODE_MODE);

            // Recomputed on every successful open, because cameraManager is replaced on each
            // resume.
            calculateCropRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            //显示AlertMessage框
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    /**
     * Both confirming and cancelling the dialog finish the activity without sending a result
     * broadcast.
     */
    private void showCameraErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("相机");
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new FinishOnClickListener(this));
        builder.setOnCancelListener(new FinishOnCancelListener(this));
        builder.show();
    }

    /**
     * The message code is the id resolved from the name restart_preview; the call does nothing
     * while no handler exists, for example while paused.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (decodeHandler != null) {
            decodeHandler.sendEmptyMessageDelayed(resourceHelper.getId("restart_preview"), delayMS);
        }
    }

    /**
     * May return null before the camera has opened successfully.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    //计算扫码区域信息
    private void calculateCropRect()
    {
        // The view's horizontal axis is scaled by resolution y and its vertical axis by resolution
        // x, so the camera frame is treated as turned a quarter turn against the screen.
        int screenHeight = cameraManager.getCameraResolution().y;
        int screenWidth = cameraManager.getCameraResolution().x;

        //container和cropView是相对的，这里计算出截取的区域
        int[] cropViewPos = new int[2];
        cropView.getLocationInWindow(cropViewPos);
        int leftOffset = cropViewPos[0];
        // When the status bar height can't be read it is 0, and the raw window position is used.
        int topOffset = cropViewPos[1] - getStatusBarHeight();
        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        // Example: resolution 1920x1080, container 720x1280, crop at 60,340 sized 600x600. Then x
        // = 60*1080/720 = 90, y = 340*1920/1280 = 510, and width and height are both 900.
        // Multiplying before dividing keeps precision under integer division.
        int x = leftOffset * screenHeight / containerWidth;
        int y = topOffset * screenWidth / containerHeight;
        int width = cropWidth * screenHeight / containerWidth;
        int height = cropHeight * screenWidth / containerHeight;

        // Rect takes left, top, right and bottom, so width and height are added onto the origin.
        cropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * Reads the dimension through reflection on an internal class and returns 0 on any exception.
     */
    private int getStatusBarHeight()
    {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The static field holds a resource id, which is read as an object and parsed back to
            // an int.
            int fieldId = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(fieldId);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void initViews()
    {
        surfaceView = findViewById(resourceHelper.getId("capture_preview"));
        container = findViewById(resourceHelper.getId("capture_container"));
        cropView = findViewById(resourceHelper.getId("capture_crop_view"));
        scanLine = findViewById(resourceHelper.getId("capture_scan_line"));

        //手机端的扫码区域为正方形
        if(!isPad) {
            // Height is set to the window width while width matches the parent, and the view is
            // centred in its parent.
            int windowWidth = DeviceUtil.getWindowWidth(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, windowWidth);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            cropView.setLayoutParams(params);
        }

        //扫描线动画
        TranslateAnimation animation;
        // In pad landscape mode the line slides left by 90% of the parent width; otherwise it
        // slides down by 90% of the parent height.
        if (isPad && scanLandscape) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, -0.9f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f);
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0.9f);
        }
        // Each sweep takes 3000 ms, and a repeat count of -1 repeats it forever, each time jumping
        // back to the start.
        animation.setDuration(3000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);

        // Both cancel buttons end with SCAN_CANCEL; btnToScanPage and btnToZxing switch between
        // the scanner page and the camera view.
        findViewById(resourceHelper.getId("btnCancel")).setOnClickListener(new CancelClickListener(this));
        findViewById(resourceHelper.getId("btnCancelScan")).setOnClickListener(new CancelScanClickListener(this));
        findViewById(resourceHelper.getId("btnInput")).setOnClickListener(new InputClickListener(this));
        findViewById(resourceHelper.getId("btnToScanPage")).setOnClickListener(new ShowScannerPageClickListener(this));
        findViewById(resourceHelper.getId("btnToZxing")).setOnClickListener(new HideScannerPageClickListener(this));

        // Hidden first so that only the stored state decides its visibility; showing it again also
        // rewrites that same stored value.
        scannerPage = findViewById(resourceHelper.getId("scannerPage"));
        scannerPage.setVisibility(View.GONE);
        inputText = findViewById(resourceHelper.getId("etInput"));
        // The key and text listeners can each finish the scan from this field, and the touch
        // listener restores text input.
        inputText.setOnKeyListener(new InputKeyListener(this));
        inputText.setOnTouchListener(new InputTouchListener(this));
        inputText.addTextChangedListener(new InputTextWatcher(this));

        if(showScannerPage)
            setScannerPageVisible(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sends a SCAN_CANCEL broadcast with empty text before the default handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            finishWithResult("", SCAN_CANCEL);
        return super.onKeyDown(keyCode, event);
    }

    final void cancelScan()
    {
        finishWithResult("", SCAN_CANCEL);
    }

    /**
     * The dialog's text is sent as a SCAN_SUCCESS result through TextInputListener.
     */
    final void showInputDialog()
    {
        TextInputDialog dialog = new TextInputDialog(this);
        dialog.setOnTextInputListener(new TextInputListener(this));
        dialog.show();
    }
    
    /**
     * setPackage limits delivery to receivers in this app's own package; finish follows, so every
     * call ends the screen.
     */
    final void finishWithResult(String result, int code)
    {
        //broadcast scan result
        Intent intent = new Intent(ARG_SCAN_FILTER);
        intent.setPackage(getPackageName());
        intent.putExtra(ARG_SCAN_RESULT, result);
        intent.putExtra(ARG_RESULT_CODE, code);
        sendBroadcast(intent);

        finish();
    }

    /**
     * TYPE_NULL keeps focus on the field while holding back the soft keyboard, so key events from
     * a hardware scanner land there. Touching the field switches it back to text input.
     */
    void setScannerPageVisible(boolean visible)
    {
        scannerPage.setVisibility(visible ? View.VISIBLE : View.GONE);

        if(visible){
            // Orientation is forced only in pad landscape mode: landscape while the page shows,
            // portrait once it is hidden.
            if(scanLandscape && isPad)
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            inputText.requestFocus();
            inputText.setInputType(InputType.TYPE_NULL);
            
            saveScannerPageState(true);
        }else{
            if(scanLandscape && isPad)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            saveScannerPageState(false);
        }
    }


    /**
     * Returns false when nothing has been stored yet.
     */
    private boolean loadScannerPageState()
    {
        SharedPreferences sp = getSharedPreferences("preferences_setting", MODE_PRIVATE);
        if(null != sp)
            return sp.getBoolean("preferences_setting_scanner_page", false);

        return false;
    }

    /**
     * apply writes asynchronously, so the value may not reach disk straight away.
     */
    private void saveScannerPageState(boolean show)
    {
        SharedPreferences sp = getSharedPreferences("preferences_setting", MODE_PRIVATE);
        if(null != sp){
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("preferences_setting_scanner_page", show);
            editor.apply();
        }
    }
}
