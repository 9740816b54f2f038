/*
 * Declares two hooks, one that loads bitmaps and one that releases them.
 */
package com.tortenex.ehomeV2.interfaces;

public interface IEHomeV2UI
{
    void loadBitmap();
    void releaseBitmap();
}
