/*
 * Stitches a list of bitmaps into one panorama on a background thread through the native
 * NDKLoader.startStitch call. The result is saved as a JPEG in a Brilevex folder on external
 * storage, and the outcome is reported to the caller's Handler as a Message whose what is
 * PANORAMIC_SUCCESS or PANORAMIC_FAIL. Every path in the thread that returns normally sends
 * exactly one such message. The handler and the list are held by reference from construction and
 * only read when the thread runs. The static delete helper removes a file or a directory tree and
 * is separate from the stitching path.
 */
package com.brilevex.snoppam1.utils.panoramic;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.NDKLoader;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.common.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 对全景照片进行拼接以及存图 SD卡
 */
public class PanoramicPicture {
    private static final String TAG = PanoramicPicture.class.getSimpleName();
    private Handler mMainHandler;
    private List<Bitmap> imageList;
    /**
     * Message codes the caller's Handler compares against msg.what.
     */
    public static final int PANORAMIC_SUCCESS = 0xec;
    public static final int PANORAMIC_FAIL = 0xed;

    public PanoramicPicture(Handler mMainHandler, List<Bitmap> imagesList) {
        this.mMainHandler=mMainHandler;
        this.imageList= imagesList;
    }

    /**
     * Returns at once, and the work runs on a new thread. Results therefore reach the caller only
     * through messages, which the Handler processes on its own Looper's thread.
     */
    public void startwork(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imageList == null || imageList.size() == 0) {
                    Logger.i(TAG, "imageList= Null");
                    Message message = Message.obtain();
                    message.what = PANORAMIC_FAIL;
                    mMainHandler.sendMessage(message);
                    return;
                }
                Logger.i(TAG, "imageList.size=" + imageList.size());
                // The Bitmap objects are passed to native code as an Object array, and the native
                // side fills outPut's width, height and image. Any nonzero return counts as
                // failure and ends the thread.
                Object[] imageObjs = imageList.toArray();
                ImageStruct outPut = new ImageStruct();
                if (0 != NDKLoader.startStitch(outPut, imageObjs)) {
                    Logger.i(TAG, "startStitch != 0");
                    Message message = Message.obtain();
                    message.what = PANORAMIC_FAIL;
                    mMainHandler.sendMessage(message);
                    return;
                }
                Logger.i(TAG, "[Test]startwork:outPut.width=" + outPut.width + ",outPut.height=" + outPut.height);
                // RGB_565 stores 16 bits per pixel and no alpha, so the stitched ARGB ints lose
                // alpha and some colour precision. A stride of outPut.width matches a tightly
                // packed width*height array.
                final Bitmap bitmapImg = Bitmap.createBitmap(outPut.width, outPut.height, Bitmap.Config.RGB_565);
                bitmapImg.setPixels(outPut.image, 0, outPut.width, 0, 0, outPut.width, outPut.height);
                // mkdir creates only the last folder and its result is not checked. If the folder
                // is still missing, opening the stream below fails and reports PANORAMIC_FAIL.
                File dirFile = new File(Environment.getExternalStorageDirectory() + "/Brilevex/");
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
                // The file name comes from AppUtils.getModifyTime plus .jpg, so two saves that get
                // the same name write to the same file.
                File file = new File(Environment.getExternalStorageDirectory() + "/Brilevex/", AppUtils.getModifyTime() + ".jpg");
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Message message = Message.obtain();
                    message.what = PANORAMIC_FAIL;
                    mMainHandler.sendMessage(message);
                    return;
                }
                if (bitmapImg == null) {
                    Logger.i(TAG, "bitmapImg == null");
                    Message message = Message.obtain();
                    message.what = PANORAMIC_FAIL;
                    mMainHandler.sendMessage(message);
                } else if (bitmapImg.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                    Message message = Message.obtain();
                    message.what = PANORAMIC_SUCCESS;
                    mMainHandler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    message.what = PANORAMIC_FAIL;
                    mMainHandler.sendMessage(message);
                    Logger.i(TAG, "保存SD卡失败");
                }
                // Reached on every path that opened the stream. A close error is only printed and
                // does not change the message already sent.
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Deletes depth first. A plain file is deleted directly, while a directory has all its
     * children removed before itself, because File.delete fails on a non-empty directory. A path
     * that is neither a file nor a directory, such as one that does not exist, is left alone, and
     * the results of delete are not checked.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }
}
