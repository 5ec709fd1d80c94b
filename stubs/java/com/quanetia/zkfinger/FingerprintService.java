/*
 * Stand-in for the fingerprint algorithm library's extractor: the real library can't be had.
 * A template is a 4-byte header ('Q', version, blocks across, blocks down) and a byte per
 * 16 x 16 block: 0 where the block holds no ridges, else 1 + its ridge orientation in 16 steps.
 */
package com.quanetia.zkfinger;

import java.nio.charset.StandardCharsets;

public class FingerprintService {
    public static final int ERROR_NOT_INITIALISED = -1;
    public static final int ERROR_BAD_IMAGE = -2;
    public static final int ERROR_NO_RIDGES = -3;

    private static final int BLOCK = 16;
    /** Mean squared gradient per pixel above which a block holds ridges. */
    private static final int RIDGE_ENERGY = 100;

    static volatile CBInterface callBack = null;
    static volatile boolean initialised = false;

    public interface CBInterface {
        int CheckSensor(int code);
    }

    public static void SetCallBack(CBInterface cb) {
        callBack = cb;
    }

    public static void ResetCallBack(CBInterface cb) {
        if (callBack == cb) {
            callBack = null;
        }
    }

    public static void version(byte[] version) {
        byte[] text = "stand-in 1.0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, version, 0, Math.min(text.length, version.length));
    }

    /**
     * Returns the template's length and sets score[0] to the share of blocks with ridges (0-100),
     * or a negative code.
     */
    public static int extract(byte[] image, int width, int height, byte[] template, int[] score) {
        if (!initialised) {
            return ERROR_NOT_INITIALISED;
        }
        int across = width / BLOCK;
        int down = height / BLOCK;
        int length = 4 + across * down;
        if (null == image || width <= 0 || height <= 0 || image.length < width * height || template.length < length) {
            return ERROR_BAD_IMAGE;
        }
        template[0] = 'Q';
        template[1] = 1;
        template[2] = (byte) across;
        template[3] = (byte) down;
        int ridgeBlocks = 0;
        for (int by = 0; by < down; by++) {
            for (int bx = 0; bx < across; bx++) {
                long gxx = 0;
                long gyy = 0;
                long gxy = 0;
                for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                    for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                        int gx = pixel(image, width, Math.min(x + 1, width - 1), y) - pixel(image, width, Math.max(x - 1, 0), y);
                        int gy = pixel(image, width, x, Math.min(y + 1, height - 1)) - pixel(image, width, x, Math.max(y - 1, 0));
                        gxx += gx * gx;
                        gyy += gy * gy;
                        gxy += gx * gy;
                    }
                }
                byte value = 0;
                if ((gxx + gyy) / (BLOCK * BLOCK) > RIDGE_ENERGY) {
                    // ridges run across the mean gradient direction, in [0, pi)
                    double angle = (Math.atan2(2.0 * gxy, gxx - gyy) / 2 + Math.PI / 2) % Math.PI;
                    value = (byte) (1 + (int) (angle / Math.PI * 16) % 16);
                    ridgeBlocks++;
                }
                template[4 + by * across + bx] = value;
            }
        }
        if (0 == ridgeBlocks) {
            return ERROR_NO_RIDGES;
        }
        score[0] = ridgeBlocks * 100 / (across * down);
        return length;
    }

    private static int pixel(byte[] image, int width, int x, int y) {
        return image[y * width + x] & 0xff;
    }
}
