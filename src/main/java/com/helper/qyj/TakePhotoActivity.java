/*
 * Starts the camera as soon as the screen is created, writing the full-size photo to
 * output_image.jpg in the app's external files folder. On success it asks the media scanner to
 * index the file, sends the path to the TakePhoteCompleted method on Unity's "Main Camera" object,
 * and closes. On cancel it reports through NativeTools.SendError and closes. It computes its own
 * storage path, so, unlike NativeActivity.TakePhoto, it needs no setup from Unity.
 */
package com.helper.qyj;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class TakePhotoActivity extends Activity {

    private Uri imageUri;
    private String _LocalErrMsg = "";
    private String _FileName = "";
    private String _persistentDataPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("photo", "TakePhoto: second");
        // Unity's persistentDataPath: the app's external files folder.
        _persistentDataPath = getExternalFilesDir(null) + "/";
        TakePhoto();
    }

    public boolean TakePhoto(){
        _LocalErrMsg = "";
        // The folder is not created here; getExternalFilesDir has already made it.
        File f = new File(_persistentDataPath);

        _FileName = _persistentDataPath+"output_image.jpg";
        File outputImage = new File(f,"output_image.jpg");
        try{
            // The old photo is deleted first, so each capture starts from an empty file. A
            // creation error is only stored in _LocalErrMsg.
            if(outputImage.exists()){
                outputImage.delete();
            }
            outputImage.createNewFile();
        }catch (IOException e){
            _LocalErrMsg = e.getMessage();
            e.printStackTrace();
        }

        // Android 7.0 and newer take a content URI from the provider instead of a file URI.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            imageUri = Uri.fromFile(outputImage);
        else
            imageUri = FileProvider.getUriForFile(this, "com.helper.qyj.DemoFileProvider", outputImage);
        //启动相机
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, NativeActivity.TAKE_PHOTO);
        // Returns true even when creating the file failed.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results with other request codes are ignored and leave the activity open.
        if (requestCode  == NativeActivity.TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                try{
                    //通知媒体扫描
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // On Android 7.0 and newer, imageUri here is a content URI, not a file URI.
                    intent.setData(imageUri);
                    sendBroadcast(intent);
                    // Unity receives the file path, not imageUri.
                    UnityPlayer.UnitySendMessage("Main Camera","TakePhoteCompleted",_FileName);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Cancelled or failed: Unity hears of it and this empty screen closes.
                NativeTools.SendError("未拍照");
                finish();
            }

        }
    }

}
