package app.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

public final class NavigationUtils {
    /**
     * Encodes the text as a 256 x 256 QR code matrix.
     */
    public static BitMatrix encode(String text, Map hints) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256, (Map<EncodeHintType, ?>) hints);
    }
}
