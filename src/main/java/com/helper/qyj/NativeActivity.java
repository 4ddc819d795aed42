/*
 * Bridges Android features to Unity scripts. On creation it checks for an app update, then
 * installs a package that is already downloaded or downloads one. It also exposes methods that
 * Unity calls to take or pick photos, save images to the gallery and start WeChat payments.
 * Results go back through UnityPlayer.UnitySendMessage to the receiver object and method that were
 * last set, while errors go through NativeTools to a separately set error target. TakePhoto and
 * onActivityResult share the target names and _persistentDataPath, so the path must be set before
 * a full-size capture.
 */
package com.helper.qyj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeActivity extends UnityPlayerActivity {
    //是否是压缩模式
    private boolean IsCompressModel = false;
    private String _FileName = "";
    /**
     * These request codes let onActivityResult tell camera results from gallery results.
     * TakePhotoActivity reuses TAKE_PHOTO.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int SELECT_PHOTO = 2;
    private String _ReceiverObjectName = "";
    private String _MethodName = "";
    private String _persistentDataPath = "";
    /**
     * The field is static, so the WeChat API object is created once and reused by later payments.
     */
    static IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the update check every time the activity is created.
        StartUpdate();
    }

    //以下为Dialog接口
    public void ShowDialog(final String mTitle, final String mContent) {
        // runOnUiThread posts the dialog work to the UI thread, so this method can be called from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NativeActivity.this);
                builder.setTitle(mTitle).setMessage(mContent).setPositiveButton("确定", null);
                builder.show();
        }});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each refused permission gets its own dialog, titled with the permission name, so two
        // refusals open two dialogs.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) AskForPermission(permissions[i]);
        }
    }

    private void AskForPermission(String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details page in system settings, which is found by the
                // "package:" URI.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //以下为联网升级接口
    private class UpdateDownloadCallback implements CPUpdateDownloadCallback{
        @Override
        public void onStop() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPercent(int percent, long rcvLen, long fileSize) {
        }

        @Override
        public void onFail(Throwable error, String content) {
        }

        /**
         * When the download finishes, the SDK installs the file at that path. The other callbacks
         * leave progress and failure unhandled.
         */
        @Override
        public void onDownloadComplete(String path){
            BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(),path);
        }
    }

    private class MyUICheckUpdateCallback implements UICheckUpdateCallback{
        @Override
        public void onCheckComplete() {
        }

        @Override
        public void onNoUpdateFound() {
        }
    }


    private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback{
        @Override
        public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
            // An empty install path means no package has been downloaded yet.
            if(infoForInstall != null && !"".equals(infoForInstall.getInstallPath())){
                BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), infoForInstall.getInstallPath());
            }
            else if(info != null){
                // When no install path is ready but update info exists, the package is downloaded,
                // and UpdateDownloadCallback then installs it. When both arguments are null,
                // nothing happens.
                BDAutoUpdateSDK.cpUpdateDownload(NativeActivity.this,info,new UpdateDownloadCallback());
            }
        }
        /**
         * For example, 5242880 bytes divided by 1024 twice gives "5.00MB".
         */
        private String byteToMb(long value){
            return String.format("%.2fMB", value / 1024f / 1024f);
        }
    }

    private void StartUpdate(){
        // MyCPCheckUpdateCallback decides between installing and downloading. The third argument
        // is passed as true.
        BDAutoUpdateSDK.cpUpdateCheck(this, new MyCPCheckUpdateCallback(),true);
    }
    //以下为Unity接口
    public void SetPersistentDataPath(String path){
        // The path must end with a separator, because file names are appended directly:
        // "/x/files/" gives "/x/files/output_image.jpg".
        _persistentDataPath = path;
    }

    public void SetReceiverObjectName(String name){
        // The name is stored both here and in NativeTools, so NativeTools.UnitySendMessage(text)
        // reaches the same target.
        NativeTools._ReceiverObjectName = name;
        _ReceiverObjectName = name;
    }

    public void SetMethodName(String name){
        NativeTools._MethodName = name;
        _MethodName = name;
    }
    /**
     * This two-argument overload sets the error target that SendError uses, not the result target.
     */
    public void SetReceiverObjectName(String receiverObjectName,String methodName){
        NativeTools._ErrReceiverObjectName = receiverObjectName;
        NativeTools._ErrMethodName = methodName;
    }

    void SendError(String e){
        NativeTools.SendError(e);
    }

    /** bIsSelectPic 是否是从相册里获取图片 */
    public void TakePhoto(String receiverObjectName, String methodName, boolean bIsSelectPic){
        // Overwrites any result target set earlier, so the photo path goes to these arguments.
        _ReceiverObjectName = receiverObjectName;
        _MethodName = methodName;
        //相册
        if(bIsSelectPic){
            // The URI of the picked image comes back to onActivityResult under SELECT_PHOTO.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, SELECT_PHOTO); // 打开相册
        }
        else //拍照
        {
            if (IsCompressModel) //使用压缩模式，取出来的是个缩略图
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动相机程序
                startActivityForResult(intent, TAKE_PHOTO);
            }
            else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   //"android.media.action.IMAGE_CAPTURE"
                //设置拍照后输出到指定文件
                File f = new File(_persistentDataPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                // A failure to create the file is reported to the error target, but the capture
                // still starts.
                String outputPath = _persistentDataPath + "output_image.jpg";
                File file = new File(outputPath);
                if (!file.exists())
                {
                    try {
                        file.createNewFile();
                    }
                    catch (Exception e){
                        SendError(e.getMessage());
                    }
                }
                Uri imageUri = null;
                //由于Android 7.0 的变化 ，路径需要进行转换
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //参数二需要与Manifest中provider的android:authorities一致
                    imageUri = FileProvider.getUriForFile(NativeActivity.this, "com.helper.qyj.DemoFileProvider", file);
                }else {
                    imageUri = Uri.fromFile(file);
                    Log.d("AAAAA", "拍照文件路径2："+imageUri);
                }
                // Once EXTRA_OUTPUT is set, the camera writes the image into this file, and
                // onActivityResult sends that file's path.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, TAKE_PHOTO);
            }

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // All four conditions must hold. If the camera returns a "data" extra even in full-size
        // mode, the next branch runs instead and overwrites output_image.jpg with that bitmap.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && !IsCompressModel && (data == null || !data.hasExtra("data"))) {
            //大图模式下相机已把照片写进 EXTRA_OUTPUT 的文件，不返回 "data"
            UnityPlayer.UnitySendMessage(_ReceiverObjectName, _MethodName, _persistentDataPath + "output_image.jpg");
        } else if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                //获图片
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // A null bitmap shows this warning, then getWidth throws, and the outer catch
                // reports the exception to the error target.
                if (bitmap == null) {
                    ShowDialog("警告", "bitmap ==null");
                }
                ShowDialog("警告", String.format("width=%d", bitmap.getWidth()));
                ShowDialog("警告", String.format("hHeight=%d", bitmap.getHeight()));
                FileOutputStream fos = null;
                _FileName = _persistentDataPath+"output_image.jpg";
                //保存图片
                try {
                    // Opening the stream with append set to false replaces any existing file. The
                    // JPEG is written at quality 100, the highest setting.
                    fos = new FileOutputStream(_FileName, false);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        SendError(e.getMessage());
                        e.printStackTrace();
                    }
                }
                //回调到Unity
                UnityPlayer.UnitySendMessage(_ReceiverObjectName, _MethodName, _FileName);
            } catch (Exception e) {
                SendError(e.getMessage());
                e.printStackTrace();
            }
        }
        // This test is separate rather than an else-if, but the request codes differ, so at most
        // one branch handles a result.
        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    //回调到Unity
                    Uri uri = data.getData();
                    // Reads the file path from the MediaStore DATA column for the picked URI.
                    // Unity receives that path, not the URI.
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor actualimagecursor = this.getContentResolver().query(uri,proj,null,null,null);
                    int actual_image_column_index = actualimagecursor.getColumnIndex(proj[0]);
                    actualimagecursor.moveToFirst();
                    String img_path = actualimagecursor.getString(actual_image_column_index);
                    actualimagecursor.close();
                    UnityPlayer.UnitySendMessage(_ReceiverObjectName, _MethodName, img_path);
                } catch (Exception e) {
                    SendError(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Every result is also passed on to UnityPlayerActivity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the whole file into a buffer sized by available(). Any exception is reported to the
     * error target and null is returned.
     */
    byte[] LoadFileData(String path){
        try{
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer, 0, buffer.length);
            fis.close();
            return buffer;
        }
        catch (Exception e)
        {
            SendError(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
     * targetFileName is the file name inside Pictures/Screenshots. Data is loaded from path
     * when null; returns false if nothing could be loaded.
     */
    public boolean SaveImageToGallery(String path,byte[] data, String targetFileName)
    {
        try{
            FileOutputStream fos;
            // When data is null it is loaded from path, and false is returned if that load also
            // gives null.
            if (data==null){
                data = LoadFileData(path);
            }
            if (data==null){
                return false;
            }

            // The file is always written under external storage at Pictures/Screenshots; path
            // serves only as a source for data.
            File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Screenshots");
            if (!appDir.exists()) {
                // mkdir creates only the last folder, so it succeeds only if Pictures already
                // exists.
                appDir.mkdir();
            }
            // An existing file with the same name is overwritten.
            File file = new File(appDir,  targetFileName);
            //文件
            fos = new FileOutputStream(file);
            fos.write(data, 0, data.length);
            fos.flush();
            fos.close();
            //图片扫描
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scan broadcast carries a file URI for the newly written image.
            Uri fileUri = Uri.fromFile(file);
            intent.setData(fileUri);
            sendBroadcast(intent);
            return true;

        }
        catch (Exception e)
        {
            SendError(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    //以下为微信支付
    public boolean WeChatPay(String appID,String partnerId,String prepayId,String nonceStr,String timeStamp,String sign,String callbackMethod){
        // Stores the Unity method name for the payment result in NativeTools.
        NativeTools._PayMethodName = callbackMethod;
        //微信支付
        if(api == null)
        {
            // The API is created and registered with Constants.APP_ID, not the appID argument.
            // registerApp runs on every call.
            api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        }
        api.registerApp(Constants.APP_ID);
        if (!api.isWXAppInstalled()) {
            NativeTools.SendError("未安装微信");
            return false;
        }

        try {
            PayReq request = new PayReq();
            request.appId = appID;
            request.partnerId = partnerId;
            request.prepayId = prepayId;
            // Fixed package value for app payment requests.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = nonceStr;
            request.timeStamp = timeStamp;
            request.sign = sign;
            // When checkArgs fails, or sendReq returns false, the method returns false without
            // sending any error. A true result only means the request was handed to WeChat.
            boolean result = request.checkArgs();
            if (result == false)
            {
                return false;
            }
            boolean sucess = api.sendReq(request);
            if (sucess == false){
                return false;
            }
        } catch (Exception e)
        {
            NativeTools.SendError(e.getMessage());
            return false;
        }
        return true;
    }
}
