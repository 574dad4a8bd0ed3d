/*
 * Encodes text as a QR code with ZXing, renders it to PNG in memory, and returns it as a base64
 * data URI that an img src can use directly.
 */
package cn.gallatec.ott.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

public class QRCodeUtil {

    /**
     * Width and height in pixels of the rendered square image.
     */
    private static final int SIZE = 300;

    /**
     * 生成二维码, 返回 PNG 的 data URI
     */
    public static String generateQRCode(String content) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE), "PNG", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException | IOException e) {
            // Encoding or writing failures become an unchecked IllegalStateException that keeps
            // the cause.
            throw new IllegalStateException(e);
        }
    }
}
