/*
 * Holds one bitmap and its delay, linkable to a following frame through nextFrame.
 */
package com.quavavel.peihuo.ui.gif;

import android.graphics.Bitmap;

public class GifFrame {
    public Bitmap image; 
    public int delay; 
    public GifFrame nextFrame = null; 
    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
    }  
  }
