/*
 * A callback interface with one method that takes a parse status flag and a frame index.
 */
package com.quavavel.peihuo.ui.gif;

public interface GifAction {
	public void parseOk(boolean parseStatus, int frameIndex);
    
}
