package appserver;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The smallest QR encoder the coupon images need: byte mode, error correction level L, versions
 * 1 to 5 (one block each, up to 106 bytes), mask 0. Renders a PNG with a 4-module quiet zone.
 */
final class QrCode {
    private static final int[] DATA = {0, 19, 34, 55, 80, 108}, ECC = {0, 7, 10, 15, 20, 26};

    static byte[] png(String text) throws IOException {
        boolean[][] m = encode(text.getBytes(StandardCharsets.UTF_8));
        int n = m.length, scale = 8, side = (n + 8) * scale;
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) {
                int mx = x / scale - 4, my = y / scale - 4;
                boolean dark = mx >= 0 && my >= 0 && mx < n && my < n && m[my][mx];
                img.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static boolean[][] encode(byte[] data) {
        int v = 1;
        while (data.length > DATA[v] - 2) if (++v > 5) throw new IllegalArgumentException("QR text too long");
        // bit stream: mode 0100, 8-bit count, bytes, terminator, padding
        byte[] cw = new byte[DATA[v]];
        int bit = 0;
        bit = put(cw, bit, 4, 4);
        bit = put(cw, bit, data.length, 8);
        for (byte b : data) bit = put(cw, bit, b & 0xFF, 8);
        bit = Math.min(bit + 4, DATA[v] * 8);
        for (int i = (bit + 7) / 8, pad = 0xEC; i < cw.length; i++, pad ^= 0xEC ^ 0x11) cw[i] = (byte) pad;
        byte[] all = new byte[DATA[v] + ECC[v]];
        System.arraycopy(cw, 0, all, 0, cw.length);
        System.arraycopy(remainder(cw, divisor(ECC[v])), 0, all, cw.length, ECC[v]);

        int n = 17 + 4 * v;
        boolean[][] m = new boolean[n][n], fn = new boolean[n][n];
        for (int i = 0; i < n; i++) { set(m, fn, 6, i, i % 2 == 0); set(m, fn, i, 6, i % 2 == 0); }
        int[][] finders = {{3, 3}, {n - 4, 3}, {3, n - 4}};
        for (int[] c : finders)
            for (int dy = -4; dy <= 4; dy++)
                for (int dx = -4; dx <= 4; dx++) {
                    int x = c[0] + dx, y = c[1] + dy, d = Math.max(Math.abs(dx), Math.abs(dy));
                    if (x >= 0 && y >= 0 && x < n && y < n) set(m, fn, x, y, d != 2 && d != 4);
                }
        if (v > 1)
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++) set(m, fn, n - 7 + dx, n - 7 + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        // format bits: level L (01), mask 0
        int fdata = 1 << 3, rem = fdata;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int f = (fdata << 10 | rem) ^ 0x5412;
        for (int i = 0; i <= 5; i++) set(m, fn, 8, i, bit(f, i));
        set(m, fn, 8, 7, bit(f, 6));
        set(m, fn, 8, 8, bit(f, 7));
        set(m, fn, 7, 8, bit(f, 8));
        for (int i = 9; i < 15; i++) set(m, fn, 14 - i, 8, bit(f, i));
        for (int i = 0; i < 8; i++) set(m, fn, n - 1 - i, 8, bit(f, i));
        for (int i = 8; i < 15; i++) set(m, fn, 8, n - 15 + i, bit(f, i));
        set(m, fn, 8, n - 8, true);
        // codewords in the zigzag order, then mask 0 on data modules
        int i = 0;
        for (int right = n - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < n; vert++)
                for (int j = 0; j < 2; j++) {
                    int x = right - j, y = ((right + 1) & 2) == 0 ? n - 1 - vert : vert;
                    if (fn[y][x]) continue;
                    if (i < all.length * 8) m[y][x] = bit(all[i >>> 3], 7 - (i & 7));
                    i++;
                    if ((x + y) % 2 == 0) m[y][x] = !m[y][x];
                }
        }
        return m;
    }

    private static int put(byte[] buf, int bit, int val, int len) {
        for (int i = len - 1; i >= 0; i--, bit++) if (((val >>> i) & 1) != 0) buf[bit >>> 3] |= 0x80 >>> (bit & 7);
        return bit;
    }

    private static void set(boolean[][] m, boolean[][] fn, int x, int y, boolean dark) { m[y][x] = dark; fn[y][x] = true; }

    private static boolean bit(int x, int i) { return ((x >>> i) & 1) != 0; }

    private static byte[] divisor(int degree) {
        byte[] r = new byte[degree];
        r[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                r[j] = (byte) mul(r[j] & 0xFF, root);
                if (j + 1 < degree) r[j] ^= r[j + 1];
            }
            root = mul(root, 2);
        }
        return r;
    }

    private static byte[] remainder(byte[] data, byte[] div) {
        byte[] r = new byte[div.length];
        for (byte b : data) {
            int factor = (b ^ r[0]) & 0xFF;
            System.arraycopy(r, 1, r, 0, r.length - 1);
            r[r.length - 1] = 0;
            for (int i = 0; i < r.length; i++) r[i] ^= mul(div[i] & 0xFF, factor);
        }
        return r;
    }

    private static int mul(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z;
    }
}
