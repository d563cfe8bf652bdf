/*
 * Holds one Bitmap in a static field, reachable without an instance.
 */
package com.privino.detectit;

import android.graphics.Bitmap;

public class bmapasser{
    public static Bitmap b;
}
