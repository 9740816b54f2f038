/*
 * Creates, loads, scales and recycles Bitmaps, filing each result under an owner object so that
 * all of one owner's bitmaps can be freed together. Loads decode either a resource id or a file
 * path. They can down-sample while decoding and then scale to a target size according to
 * StretchMode, and each result is registered in dataMap. recycleByOwner frees one owner's list and
 * forgets it, while release() frees every list and empties the map.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class HelperBitmap extends HelperBase
{
    /**
     * Maps each owner to the bitmaps handed out for it. Keys depend on the owner's equals and
     * hashCode, and a list can hold null entries left by failed loads.
     */
    private HashMap<Object, LinkedList<Bitmap>> dataMap = new HashMap<>();

    public HelperBitmap(Context context, UITools uiTools)
    {
        super(context, uiTools);
    }

    @Override
    protected void onDestroy()
    {
        if(this.dataMap == null)
            return;

        // Lists are recycled during the walk without removing their keys, and the map is cleared
        // afterwards, so the key set is never changed while it is being iterated.
        Iterator<Object> iterator = dataMap.keySet().iterator();
        if(iterator != null)
        {
            while(iterator.hasNext())
            {
                recycleByOwner(iterator.next(), false);
            }
        }

        dataMap.clear();
    }

    /**
     * Returns null once the bitmap is recycled, or if it was null or already recycled. The
     * original reference comes back only when recycle() throws.
     */
    public Bitmap recycle(Bitmap bitmap)
    {
        if(bitmap == null)
            return null;

        if(bitmap.isRecycled())
            return null;

        try
        {
            bitmap.recycle();
            bitmap = null;
        }
        catch (Exception e)
        {
            Log.e(e);
        }

        return bitmap;
    }

    private void recycleByOwner(Object owner, boolean bRemove)
    {
        if(this.dataMap == null)
            return;

        LinkedList<Bitmap> listBitmap = dataMap.get(owner);
        if(listBitmap == null)
            return;

        // recycle() skips null and already recycled entries, so null entries from failed loads are
        // passed over.
        for(Bitmap bitmap : listBitmap)
        {
            this.recycle(bitmap);
        }

        if(bRemove)
        {
            dataMap.remove(owner);
        }
    }

    public void recycleByOwner(Object owner)
    {
        recycleByOwner(owner, true);
    }

    /**
     * True only for a non-null bitmap that has not been recycled.
     */
    public boolean checkBitmap(Bitmap image)
    {
        if(image == null)
            return false;

        return !image.isRecycled();
    }

    /**
     * Sizes of zero or less are clamped to 1 so createBitmap gets valid dimensions. Up to three
     * attempts are made on OutOfMemoryError. Only a bitmap that was created is registered, a null
     * owner leaves it untracked, and null is returned if all three attempts fail.
     */
    public Bitmap createNew(Object owner, int width, int height)
    {
        if(width <= 0) width = 1;
        if(height <= 0) height = 1;

        Bitmap output = null;
        for(int i = 0; i < 3; i++)
        {
            try {
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                this.addToDataList(owner, output);

                break;
            }
            catch (OutOfMemoryError e)
            {
                Log.w(e.getMessage());
            }
        }

        if(output == null)
        {
            Log.e("createNew failed!!");
        }

        return output;
    }

    /**
     * Scales toward (dw, dh) according to stretch. Uniform uses the smaller axis ratio so the
     * image fits inside, UniformToFill uses the larger so the image covers, and any other mode
     * except None scales each axis on its own. For a 200x100 source and a 100x100 target, Uniform
     * gives a ratio of 0.5 and 100x50, while UniformToFill gives 1.0 and 200x100. Sizes are
     * floored at 1 pixel before the int cast.
     */
    private Bitmap resizeBitmapBase(Bitmap source, float dw, float dh, StretchMode stretch, boolean recycleSource)
    {
        //check data
        if (source == null)
            return null;

        //check case no need resize
        if (stretch == StretchMode.None)
            return source;

        int sw = source.getWidth();
        int sh = source.getHeight();

        float scaleX = dw / sw, scaleY = dh / sh;

        if (stretch == StretchMode.Uniform)
        {
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX;
        } else if (stretch == StretchMode.UniformToFill)
        {
            scaleX = Math.max(scaleX, scaleY);
            scaleY = scaleX;
        }

        dw = sw * scaleX;
        dh = sh * scaleY;

        dw = Math.max(1, dw);
        dh = Math.max(1, dh);

        Bitmap output = null;

        for (int i = 0; i < 3; i++)
        {
            try
            {
                output = Bitmap.createScaledBitmap(source, (int) dw, (int) dh, true);

                break;

            } catch (Exception e)
            {
                Log.e(e);
            }
        }

        if (output == null)
        {
            Log.e("resizeBitmap failed!!");
        }

        // The source is recycled also when scaling failed
        if (output != source && recycleSource)
        {
            try {
                source.recycle();
            } catch (NoSuchMethodError ignored) {
            }
        }

        return output;
    }

    /**
     * A null owner means the bitmap is returned but not tracked. A null bmp is still appended to
     * the list.
     */
    private void addToDataList(Object owner, Bitmap bmp)
    {
        if(owner == null)
            return;

        LinkedList<Bitmap> list = this.dataMap.get(owner);
        if(list == null)
        {
            list = new LinkedList<>();
            this.dataMap.put(owner, list);
        }

        list.add(bmp);
    }

    /**
     * The caller keeps the source. With StretchMode.None, however, the source itself is returned
     * and registered, so a later recycleByOwner on this owner recycles it.
     */
    public Bitmap resize(Object owner, Bitmap source, float dw, float dh, StretchMode stretch)
    {
        Bitmap bmp = resizeBitmapBase(source, dw, dh, stretch, false);
        this.addToDataList(owner, bmp);

        return bmp;
    }

    private Bitmap loadBmpBase(Object owner, int resid, String path, float dw, float dh, StretchMode stretch)
    {
        // A resource id other than -1, or a non-empty path, selects the source. The resource is
        // used when both are given.
        if (resid == -1 && path.length() == 0)
        {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        Bitmap output = null;

        if (stretch != StretchMode.None)
        {
            // First pass reads only the image dimensions in order to pick a sample size. It runs
            // only when a resize will follow.
            options.inJustDecodeBounds = true;
            if (resid != -1)
                BitmapFactory.decodeResource(_context.getResources(), resid, options);
            else
                BitmapFactory.decodeFile(path, options);

            float dx = dw / options.outWidth;
            float dy = dh / options.outHeight;
            // Samples down only when both axes shrink to half or less. Decoding 2000x1000 for a
            // 400x400 target gives dx 0.2 and dy 0.4, so inSampleSize is floor(1 / 0.4) = 2. The
            // decode then yields 1000x500, and Uniform scaling at 0.4 makes 400x200.
            if (dx <= 0.5f && dy <= 0.5f)
            {
                options.inSampleSize = (int) Math.floor(1.0f / Math.max(dx, dy));
            }
            // Large images that were not sampled down are still halved while decoding. A 1200x800
            // image for an 800x800 target decodes at 600x400 and is then scaled up to 800x533.
            if (options.inSampleSize == 1 && (options.outWidth >= 1000 || options.outHeight >= 1000))
            {
                options.inSampleSize = 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 1 MiB scratch buffer for the decoder is allocated on every call.
        options.inTempStorage = new byte[1024 * 1024];

        if (resid != -1)
        {
            // On a resource read error the method returns null without registering anything.
            try (InputStream is = _context.getResources().openRawResource(resid))
            {
                output = BitmapFactory.decodeStream(is, null, options);
            } catch (Exception e)
            {
                Log.e(e);

                return null;
            }
        } else
        {
           File file = new File(path);
           // A missing file returns null before any decoding. Other decode errors are logged and
           // leave output null, and that null still goes through the resize and registration
           // below.
           if(!file.exists())
           {
               Log.w("loadBmpBase failed, path no exist(%s)", path);
               return null;
           }
            FileInputStream fi = null;
            try
            {
                fi = new FileInputStream(file);
                if (fi != null)
                {
                    output = BitmapFactory.decodeFileDescriptor(fi.getFD(), null, options);
                }
            } catch (Exception e)
            {
                Log.e(e);
            } finally
            {
                if (fi != null)
                {
                    try
                    {
                        fi.close();
                    } catch (Exception e)
                    {
                        Log.e(e);
                    }
                }
            }
        }

        if (stretch != StretchMode.None)
        {
            // recycleSource is true because the decoded intermediate is never handed out. It is
            // recycled whenever the scaled result is a different object.
            output = resizeBitmapBase(output, dw, dh, stretch, true);
        }

        this.addToDataList(owner, output);

        return output;
    }

    public Bitmap load(Object owner, String path, float dw, float dh, StretchMode stretch)
    {
       return loadBmpBase(owner, -1, path, dw, dh, stretch);
    }

    public Bitmap load(Object owner, String path, float dw, float dh)
    {
        return loadBmpBase(owner, -1, path, dw, dh, StretchMode.Uniform);
    }

    public Bitmap load(Object owner, int id, float dw, float dh, StretchMode stretch)
    {
        return loadBmpBase(owner, id, "", dw, dh, stretch);
    }

    public Bitmap load(Object owner, int id, float size, StretchMode stretch)
    {
        return load(owner, id, size, size, stretch);
    }

    public Bitmap load(Object owner, int id, float dw, float dh)
    {
        return load(owner, id, dw, dh, StretchMode.Uniform);
    }

    public Bitmap load(Object owner, int id, float size)
    {
        return load(owner, id, size, size);
    }

    /**
     * With no target size and StretchMode.None, the image is decoded at its stored resolution,
     * without the bounds pass or any scaling.
     */
    public Bitmap load(Object owner, int id)
    {
        return load(owner, id, -1, -1, StretchMode.None);
    }

    private Bitmap loadDipBmpBase(Object owner, int resid, String path, float dw, float dh, StretchMode stretch)
    {
        // Target sizes are converted from dp to pixels through UITools before the shared loader
        // runs.
        dw = _uiTools.DpToPx(dw);
        dh = _uiTools.DpToPx(dh);

        return loadBmpBase(owner, resid, "", dw, dh, stretch);
    }

    public Bitmap loadDip(Object owner, int id, float dw, float dh, StretchMode stretch)
    {
        return loadDipBmpBase(owner, id, "", dw, dh, stretch);
    }

    public Bitmap loadDip(Object owner, int id, float size, StretchMode stretch)
    {
        return loadDip(owner, id, size, size, stretch);
    }

    public Bitmap loadDip(Object owner, int id, float dw, float dh)
    {
        return loadDip(owner, id, dw, dh, StretchMode.Uniform);
    }

    public Bitmap loadDip(Object owner, int id, float size)
    {
        return loadDip(owner, id, size, size);
    }
}
