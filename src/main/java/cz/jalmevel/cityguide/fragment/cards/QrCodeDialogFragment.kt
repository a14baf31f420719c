/*
 * Shows a card's number as the title above a 512 by 512 QR image, with the numeric code in large
 * text below it. The secret from the arguments is base32-decoded and passed to totp with the
 * current time, and "number:code" is then encoded with ZXing. The code is computed once, when the
 * dialog is built, so it does not change while the dialog stays open.
 */
package cz.jalmevel.cityguide.fragment.cards

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The card's QR code for entry: its number with the current TOTP code of its secret. */
class QrCodeDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val number = requireArguments().getString(NUMBER)
        val code = totp(base32(requireArguments().getString(SECRET) ?: ""), System.currentTimeMillis())
        // The matrix is requested at 512 by 512 so it maps one to one onto the pixel array below.
        val matrix = QRCodeWriter().encode("$number:$code", BarcodeFormat.QR_CODE, 512, 512)
        // Pixels are row-major: index it maps to column it % 512 and row it / 512, and a set
        // module becomes black. For example, index 513 is column 1, row 1.
        val bitmap = Bitmap.createBitmap(IntArray(512 * 512) { if (matrix[it % 512, it / 512]) Color.BLACK else Color.WHITE }, 512, 512, Bitmap.Config.ARGB_8888)
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageBitmap(bitmap) })
            addView(TextView(context).apply { text = code; gravity = Gravity.CENTER; textSize = 24f })
        }
        return AlertDialog.Builder(requireContext()).setTitle(number).setView(content).setPositiveButton(android.R.string.ok, null).create()
    }

    companion object {
        private const val SECRET = "SECRET"
        private const val NUMBER = "NUMBER"

        fun showDialog(fm: FragmentManager, totpSecret: String, number: String) =
            QrCodeDialogFragment().apply { arguments = bundleOf(SECRET to totpSecret, NUMBER to number) }.show(fm, "qr_code")

        /** RFC 6238 TOTP: HMAC-SHA1 over the 30 s time step, [digits] decimal digits. */
        fun totp(secret: ByteArray, timeMillis: Long, digits: Int = 6): String {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
            // The counter is the number of whole 30-second steps since the epoch, written as a
            // big-endian 8-byte value. For example, 59000 ms gives 59 / 30 = 1.
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array())
            // The low 4 bits of the last byte choose an offset from 0 to 15 into the 20-byte hash.
            val offset = hash.last().toInt() and 0xf
            // Four bytes are read big-endian from that offset, with the sign bit masked off so the
            // value is never negative.
            val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            // The value is reduced modulo 10^digits and zero-padded on the left. For example,
            // 1234567 with 6 digits gives 234567, and 42 gives 000042.
            return (binary % Math.pow(10.0, digits.toDouble()).toInt()).toString().padStart(digits, '0')
        }

        /** Decodes a base32 (RFC 4648) secret; padding and spaces are ignored. */
        fun base32(text: String): ByteArray {
            // buffer gathers 5-bit groups, and bits counts how many of its low bits have not been
            // written yet.
            var buffer = 0
            var bits = 0
            val out = java.io.ByteArrayOutputStream()
            text.uppercase().filter { it != '=' && it != ' ' }.forEach { char ->
                buffer = (buffer shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(char)
                bits += 5
                // Whenever a full byte is available, the top 8 unwritten bits are written out. For
                // example, "MY" is 12 then 24: after Y there are 10 bits, so 01100110 is written
                // and 2 bits stay pending.
                if (bits >= 8) {
                    bits -= 8
                    out.write(buffer shr bits and 0xff)
                }
            }
            // Leftover bits that do not fill a byte are dropped, since they are only base32's
            // trailing fill.
            return out.toByteArray()
        }
    }
}
