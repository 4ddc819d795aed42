/*
 * Unity-hosting activity that gives the game native services: camera capture or gallery pick,
 * saving image bytes to the public Pictures/Screenshots folder, WeChat payment requests, and a
 * Baidu self-update check started at creation. Photo results go back through
 * UnityPlayer.UnitySendMessage to a receiver object and method named by the caller. Errors go
 * through NativeTools.SendError to a separately configured error receiver. SetPersistentDataPath
 * must be called before TakePhoto, because the full-size capture writes output_image.jpg under
 * that path and onActivityResult reports the same path. Receiver setters write both instance
 * fields and NativeTools' static fields, so they also redirect NativeTools' own senders.
 */
package com.TorviRo.DnG;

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
    /**
     * Static, so one WeChat API object is shared by all instances; WeChatPay creates it on its
     * first call and reuses it afterwards.
     */
    static IWXAPI api;//微信API
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera result from a gallery result.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int SELECT_PHOTO = 2;
    /**
     * Path of the JPEG last written from a camera thumbnail bitmap in onActivityResult.
     */
    private String _FileName = "";
    /**
     * When true, TakePhoto launches the camera without EXTRA_OUTPUT, so the photo comes back as a
     * thumbnail bitmap in the "data" extra; when false, the camera writes the full image to
     * output_image.jpg itself.
     */
    private boolean IsCompressModel=false;//是否压缩模式
    /**
     * Used as a plain string prefix before "output_image.jpg", so it needs a trailing separator:
     * "/data/x/" gives "/data/x/output_image.jpg", but "/data/x" gives "/data/xoutput_image.jpg".
     */
    private String _persistentDataPath = "";
    /**
     * Receiver object and method for photo results; TakePhoto and the one-argument setters
     * overwrite them.
     */
    private String _ReceiverObjectName = "";
    private String _MethodName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of the activity; the outcome arrives in MyCPCheckUpdateCallback.
        StartUpdate();
    }

    /**
     * Posts the dialog to the UI thread so it can be called from any thread, including Unity's;
     * the button has no listener and only dismisses the dialog.
     */
    public void ShowDialog(final String mTitle,final String mContent){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(NativeActivity.this);
                mBuilder.setTitle(mTitle).setMessage(mContent).setPositiveButton("确定", null);
                mBuilder.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Walks permissions and grantResults in step and opens one AskForPermission dialog per
        // denied entry, so two denials give two dialogs.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) AskForPermission(permissions[i]);
        }
    }

    /**
     * 如果没有得到权限提示用户
     * @param purviewName 权限名称
     */
    private void AskForPermission(String purviewName){
        // The dialog title is the raw permission name; Cancel only dismisses, while Settings opens
        // this app's details screen so the user can grant the permission by hand.
        AlertDialog.Builder builder = new AlertDialog.Builder(NativeActivity.this);
        builder.setTitle(purviewName);
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" URI identifies this app to the system settings screen.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    //百度自动升级
    private void StartUpdate() {

        BDAutoUpdateSDK.cpUpdateCheck(NativeActivity.this,
                new MyCPCheckUpdateCallback(), true);
    }

    /**
     * Installs an already-downloaded package when the SDK supplies a non-empty install path;
     * otherwise, if update info exists, downloads it and installs from UpdateDownloadCallback.
     * When both are null, nothing happens.
     */
    private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback {
        @Override
        public void onCheckUpdateCallback(
                final AppUpdateInfo info,
                final AppUpdateInfoForInstall infoForInstall) {
            // 单个渠道bin包安装更新
            if (infoForInstall != null && !"".equals(infoForInstall.getInstallPath())) {
                BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), infoForInstall.getInstallPath());
            } else {
                // 否则下载新版本，下载完成后安装
                if(info != null) {
                    BDAutoUpdateSDK.cpUpdateDownload(NativeActivity.this, info, new UpdateDownloadCallback());
                }
            }
        }

        private String byteToMb(long fileSize) {
            // Divides by 1024 twice and formats to two decimals, so 5,242,880 bytes gives
            // "5.00MB".
            float m = fileSize / 1024f / 1024f;
            return String.format("%.2fMB", m);
        }
    }

    /**
     * Only onDownloadComplete acts, passing the downloaded APK path to the SDK installer; start,
     * progress, failure and stop are ignored.
     */
    private class UpdateDownloadCallback implements CPUpdateDownloadCallback {

        @Override
        public void onStart() {

        }

        @Override
        public void onPercent(int percent, long rcvLen, long fileSize) {

        }

        @Override
        public void onDownloadComplete(String apkPath) {
            BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), apkPath);
        }

        @Override
        public void onFail(Throwable error, String content) {

        }

        @Override
        public void onStop() {

        }
    }
    private class MyUICheckUpdateCallback implements UICheckUpdateCallback {

        /**
         * 当检查更新结束后执行，不管是否有更新，都会调用
         */
        @Override
        public void onCheckComplete() {
        }

        /**
         * 没有发现更新时调用
         */
        @Override
        public void onNoUpdateFound() {

        }
    }

    /**
     * Only stores the path; TakePhoto creates the directory when it is needed.
     */
    public void SetPersistentDataPath(String sPath){
        _persistentDataPath=sPath;
    }

    /**
     *
     * @param name eg "menuControl"
     */
    public void SetReceiverObjectName(String name){
        // Writes the NativeTools copy too, so NativeTools.UnitySendMessage(text) and photo results
        // reach the same object.
        NativeTools._ReceiverObjectName=name;
        _ReceiverObjectName=name;
    }

    /**
     *
     * @param name eg "OnCompressFinished"
     */
    public void SetMethodName(String name){
        // Also updates NativeTools so its one-argument sender uses the same method.
        NativeTools._MethodName=name;
        _MethodName=name;
    }

    /**
     * set ReceiverObjectName and MethodName
     * @param receiverObjectName ReceiverObjectName
     * @param methodName MethodName
     */
    public void SetReceiverObjectName(String receiverObjectName,String methodName){
        // Unlike the one-argument overloads, this sets only the error target used by
        // NativeTools.SendError(String); the photo receiver stays unchanged.
        NativeTools._ErrReceiverObjectName = receiverObjectName;
        NativeTools._ErrMethodName = methodName;
    }

    void SendError(String err){
        // Goes to the error receiver; until one is set, both names are empty strings.
        NativeTools.SendError(err);
    }

    /**
     *  IsCompressModel:是否使用压缩模型
     *      false时提取照片时只提取大图,
     *      true时可以返回照片缩略图
     *
     * @param receiverObjectName ReceiverObjectName
     * @param methodName MethodName
     * @param selectImage 选择照片
     */
    public void TakePhoto(String receiverObjectName,String methodName,boolean selectImage){
        // These names stay in place for later results, so the next photo or gallery reply goes
        // here unless a setter changes them.
        this._ReceiverObjectName=receiverObjectName;
        this._MethodName=methodName;

        // There are three paths: the gallery picker, a camera returning a thumbnail, and a camera
        // writing the full image to a file.
        if(selectImage){
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, SELECT_PHOTO); // 打开相册
        }
        else if(IsCompressModel){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, TAKE_PHOTO);
        }
        else{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = new File(_persistentDataPath);
            if(!dir.exists()) {
                // Creates missing parent directories too, because the persistent path may be
                // several levels deep.
                dir.mkdirs();
            }

            // 设置图片文件名
            String outputPath = _persistentDataPath  + "output_image.jpg";
            File file = new File(outputPath);

            //判断文件是否存在，不存在就创建一个新的
            if(!file.exists()) {
                try{
                    file.createNewFile();
                }catch (Exception e){
                    SendError(e.getMessage());
                }
            }

            // 跳转前需要判断手机系统版本，因为Uri.fromFile在Android7.0版本中已经不推荐使用了。
            Uri imageUri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(NativeActivity.this, "com.TorviRo.DnG.DemoFileProvider", file);
            } else {
                imageUri = Uri.fromFile(file);
                Log.d("AAAAA","拍照文件路径2："+imageUri);
            }
            //跳转到相机
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    //调用相机或相册返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only TAKE_PHOTO is handled here; SELECT_PHOTO is handled by the separate check below.
        switch (requestCode){
            case TAKE_PHOTO:
                    // In full-size mode the camera has already written the file and usually
                    // returns no "data" extra, so the known path is sent straight away. Any other
                    // OK result is treated as a thumbnail bitmap.
                    if (resultCode == RESULT_OK && !IsCompressModel && (data == null || !data.hasExtra("data"))) {
                        // 大图模式下相机已把照片写进 EXTRA_OUTPUT 的文件，不返回 "data"
                        UnityPlayer.UnitySendMessage(_ReceiverObjectName, _MethodName, _persistentDataPath + "output_image.jpg");
                    } else if (resultCode == RESULT_OK){
                        //获得返回bitmap对象
                        try {
                            // The thumbnail is written to the same output_image.jpg, replacing any
                            // earlier capture.
                            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                            if(bitmap==null)
                                ShowDialog("警告","bitmap ==null");

                            ShowDialog("警告",String.format("width=%d",bitmap.getWidth()));
                            ShowDialog("警告",String.format("hHeight=%d",bitmap.getHeight()));

                            FileOutputStream Fout = null;
                            _FileName = _persistentDataPath + "output_image.jpg";
                            try {
                                // append=false truncates any existing file rather than adding to
                                // it.
                                Fout = new FileOutputStream(_FileName, false);
                                // Quality 100 keeps the most detail the small thumbnail has.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, Fout);
                            } catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            } finally {
                                try {
                                    Fout.flush();
                                    Fout.close();
                                } catch (IOException e)
                                {
                                    SendError(e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            // Reports the written file's path to the receiver set by TakePhoto.
                            UnityPlayer.UnitySendMessage(_ReceiverObjectName,
                                    _MethodName,
                                    _FileName);
                        } catch(Exception e) {
                            // Any failure here, such as missing extras, goes to the error receiver
                            // instead of ending the activity.
                            SendError(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }

            // Turns the picked content URI into a filesystem path by reading MediaStore's DATA
            // column, and sends that path to the receiver.
            if (requestCode == SELECT_PHOTO) {
                if (resultCode == RESULT_OK && null != data) {
                    //获得图片的uri
                    try {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // 获得图片的路径
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,
                                null, null, null);
                        // Only the first row is read. A null cursor or an absent row throws into
                        // the catch below and is reported as an error.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        UnityPlayer.UnitySendMessage(_ReceiverObjectName,
                                _MethodName,
                                picturePath);
                    }catch (Exception e){
                        SendError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        // Called after handling, so the base activity still sees every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 加载文件字节数组
     * @param srcFileName
     * @return 文件内容，出错时为null
     */
    byte[] LoadFileData(String srcFileName){
        // Stays null if anything fails; callers such as SaveImageToGallery treat null as failure.
        byte[] buffer=null;
        try {
            File file = new File(srcFileName);
            FileInputStream fin = new FileInputStream(file);
            // The buffer is sized from available(), the bytes left in the stream, and filled with
            // a single read.
            int length= fin.available();
            buffer = new byte[length];
            fin.read(buffer, 0, buffer.length);
            fin.close();
        } catch (Exception e) {
            SendError(e.getMessage());
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * 保存文件到手机
     * @param srcFileName
     * @param srcFileData
     * @param targetFileName
     */
    public boolean SaveImageToGallery(String srcFileName, byte[] srcFileData, String targetFileName){
        boolean blLoadOK=false;
        try {
            // Given bytes take precedence; srcFileName is read only when srcFileData is null, and
            // a failed read returns false at once.
            if(srcFileData==null) {
                srcFileData = LoadFileData(srcFileName);
                if(srcFileData==null) return false;
            }
            // 首先保存图片
            File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Screenshots");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            // A file with the same targetFileName is overwritten, because FileOutputStream
            // truncates by default.
            File file = new File(appDir, targetFileName);

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(srcFileData,0,srcFileData.length);
            fos.flush();
            fos.close();
            // 最后通知图库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);

            // Set only after the write and the broadcast both finish; any exception leaves it
            // false.
            blLoadOK=true;
        } catch (Exception e) {
            SendError(e.getMessage());
            e.printStackTrace();
        }
        return blLoadOK;
    }

    /**
     * 微信支付
     * @param appId
     * @param partnerId
     * @param prepayId
     * @param nonceStr
     * @param timeStamp
     * @param sign
     * @param payMethodName 得到付款结果后回执的方法名
     * 返回true说明向微信服务器提出支付请求成功
     */
    public boolean WeChatPay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign,String payMethodName){
        // Stores the method name that Unity expects the payment result to be sent to.
        NativeTools._PayMethodName=payMethodName;
        boolean returnVal=false;
        // The API object is built and registered with Constants.APP_ID. The appId parameter goes
        // only into the request.
        if(api==null)
            api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        api.registerApp(Constants.APP_ID);
        // Without the WeChat app, an error is sent and false is returned without building a
        // request.
        boolean installed=api.isWXAppInstalled();//检测是否安装微信
        if(!installed)
            NativeTools.SendError("未安装微信");
        else{
            try {
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = partnerId;
                req.prepayId = prepayId;
                // Fixed package value used for WeChat app payment requests.
                req.packageValue = "Sign=WXPay";
                req.nonceStr = nonceStr;
                req.timeStamp = timeStamp;
                req.sign = sign;
                // checkArgs rejects incomplete requests locally; false is then returned without
                // contacting WeChat.
                boolean argsValid=req.checkArgs();
                if(argsValid){
                    // true means WeChat accepted the request for handling, not that the payment
                    // succeeded.
                    returnVal=api.sendReq(req);
                }
            }catch (Exception e){
                NativeTools.SendError(e.getMessage());
            }
        }
        return returnVal;
    }

}
