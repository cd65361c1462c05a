/*
 * Shrinks bitmaps in two ways. One lowers JPEG quality until the encoded bytes fit a limit. The
 * other decodes with a sample size so the long side comes down near 480 or 800 pixels. It also
 * turns bitmaps into PNG bytes or a Base64 string. Each method is static and stands alone; the
 * resource variant reads resources through App.context, so that must be set before it is called.
 */
package com.garvefen.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.garvefen.common.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Byte limit used by the one-argument compressImage: 1024 * 1024 = 1,048,576 bytes of encoded
     * JPEG.
     */
    public static final int IMG_MAX_SIZE = 1024 * 1024;
    /**
     * 默认以1M为界限
     *
     * @param bmp
     * @return
     */
    public static Bitmap compressImage(Bitmap bmp) {
        return compressImage(bmp, IMG_MAX_SIZE, 100);
    }

    /**
     * size is compared with the encoded byte count, and rate is the starting JPEG quality. The
     * result is a new bitmap decoded from the last JPEG bytes, so it keeps the original dimensions
     * and only carries the quality loss.
     */
    public static Bitmap compressImage(Bitmap image, int size, int rate) {
        Log.e("aaa", "rate:" + rate);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, rate, baos);// 质量压缩方法，按rate压缩，把压缩后的数据存放到baos中
        int options = rate;

        // With rate 100 the loop encodes at 100, 90, 80 and so on down to 0, stopping at the first
        // pass whose bytes fit size. After the pass at 0, options becomes -10 and the loop ends
        // even if the image is still too large.
        while (baos.toByteArray().length > size && options >= 0) {  // 循环判断如果压缩后图片是否大于size,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中

            options = options - 10;
            Log.e("Aaaaa", "size:" + baos.toByteArray().length);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        Log.e("Aaaaa", "size:" + baos.toByteArray().length);
        try {
            isBm.reset();
            isBm.close();
            baos.reset();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 压缩尺寸
     * 设置inSamepleSize进行压缩
     *
     * @param path 图片地址
     * @return
     */
    public static Bitmap compressWH(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap but fills outWidth and outHeight, so the real
        // decode below can pick a sample size without loading all the pixels.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        float hh = 800;// 设置高度主要防止拍摄的相片的尺寸具有较大的长宽，所以做等比缩放
        float ww = 480;// 同上
        int be = 1;
        int outWith = options.outWidth;
        int outheight = options.outHeight;

        // 宽和高只有有一个存在缩放一个
        if (outWith >= outheight && outWith > ww) {// 如果宽度大的话根据宽度固定大小缩放
            // Example: a 4000x3000 image is wider than tall and over 480, so be = (int)(4000 /
            // 480) = 8. A 3000x4000 image takes the height branch and gets be = 4000 / 800 = 5,
            // which the decoder rounds down to the power of two 4.
            be = (int) (options.outWidth / ww);
        } else if (outWith < outheight && outheight > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (options.outHeight / hh);
        }
        // If the bounds decode fails, outWidth and outHeight are -1, neither branch runs and be
        // stays 1, so the decode below runs at full size.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * 压缩尺寸
     * 设置inSamepleSize进行压缩
     *
     * @param resid 图片资源id
     * @return
     */
    public static Bitmap compressWH(int resid) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same scaling as the path version; a square image is scaled by its width.
        Bitmap bitmap = BitmapFactory.decodeResource(App.context.getResources(), resid, options);

        options.inJustDecodeBounds = false;
        float hh = 800;// 设置高度主要防止拍摄的相片的尺寸具有较大的长宽，所以做等比缩放
        float ww = 480;// 同上
        int be = 1;
        int outWith = options.outWidth;
        int outHeight = options.outHeight;

        if (outWith >= outHeight) {// 如果宽度大的话根据宽度固定大小缩放
            if (outWith > ww) {
                be = (int) (options.outWidth / ww);// 缩放尺寸
            }
        } else if (outWith < outHeight) {// 如果高度高的话根据高度固定大小缩放
            if (outHeight > hh) {
                be = (int) (options.outHeight / hh);
            }
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        bitmap = BitmapFactory.decodeResource(App.context.getResources(), resid, options);
        return bitmap;
    }

    /**
     * 图片转成base64String
     *
     * @param bm
     */
    public static String convertToString(Bitmap bm) {
        String bmpString = "";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);// 压缩的图片

        byte[] appicon = baos.toByteArray();
        // Base64.DEFAULT wraps its output with line breaks every 76 characters, and the space
        // removal below leaves those line breaks in place.
        bmpString = Base64.encodeToString(appicon, Base64.DEFAULT);
        // 去除异常字符
        bmpString = bmpString.replaceAll(" ", "");
        return bmpString;
    }

    /**
     * 将Bitmap转换成字节数组
     *
     * @param bmp       待转换Bitmap
     * @param needRecyle 是否释放Bitmap
     * @return
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecyle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);

        // Recycling happens only after compress has copied the pixels into output, so the returned
        // bytes stay valid. When needRecyle is true, the caller must not use bmp afterwards.
        if (needRecyle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
