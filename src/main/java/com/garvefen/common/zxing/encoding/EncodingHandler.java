/*
 * Turns a string into a QR-code bitmap and can overlay a logo at its centre. createQRImage asks
 * ZXing for a bit matrix with UTF-8 text, error-correction level H and a 2-module margin. It maps
 * set modules to black pixels and others to white. If a logo is given, addLogo composites it
 * scaled to a fifth of the code's width. The result is written as a JPEG named ewm.jpg under the
 * directory chosen by getFileRoot, and the bitmap is returned only if that write succeeds;
 * otherwise the result is null.
 */
package com.garvefen.common.zxing.encoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.garvefen.common.androidktx.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class EncodingHandler {

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    public static Bitmap createQRImage(String url, final int width, final int height, Bitmap bitmap2) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //图像数据转换，使用了矩阵转换
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Quiet-zone width in modules around the symbol.
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major buffer: with width 400, pixel (x=3, y=2) sits at index 2*400+3 = 803.
            int[] pixels = new int[width * height];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }

                }
            }
            //生成二维码图片的格式，使用RGB_565
            Bitmap ewm = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
            // A stride equal to width matches the row-major layout of the pixels array.
            ewm.setPixels(pixels, 0, width, 0, 0, width, height);
            if (bitmap2 != null) {
                // addLogo can return null, which skips the save below and yields null.
                ewm = addLogo(ewm, bitmap2);
            }
            //保存到应用存储目录
            String path = getFileRoot(BaseApplication.mContext) + File.separator
                    + "ewm.jpg";
            if (ewm != null) {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    // The bitmap is returned only when compress reports success; a false result
                    // falls through to return null.
                    if (ewm.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        return ewm;
                    }
                }
            }
        } catch (WriterException | IOException e) {
            // Encoding and file errors are only logged, and the caller receives null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取保存图片的目录
     */
    private static String getFileRoot(Context context) {
        // The app-specific external directory is used only when storage is mounted and the
        // directory is non-null; otherwise the internal files directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 添加logo到二维码中
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        // A null or zero-size code gives null, while a null or zero-size logo returns the code
        // unchanged.
        if (src == null) {
            return null;
        }
        if (logo == null) {
            return src;
        }
        //获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }
        //logo大小为二维码整体大小的1/5
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.RGB_565);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the centre keeps the logo centred: its unscaled bounds are symmetric
            // about (srcWidth/2, srcHeight/2), and they shrink toward that point.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            // Any drawing failure discards the composite and returns null.
            bitmap = null;
            e.getStackTrace();
        }
        return bitmap;
    }
}
