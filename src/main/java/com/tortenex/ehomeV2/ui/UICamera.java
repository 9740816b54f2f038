/*
 * Shows a live MJPEG camera stream on a SurfaceView. setSource stores the URL and credentials and
 * flags a reload. The render thread started in surfaceCreated then loops performOnDraw, which
 * opens the stream on a helper thread within a 3-second budget, reads a frame, scales it to the
 * view and draws it centred with a white border at about 33 passes per second. The listener gets
 * EVENT_UICAMERA_READ_STREAM_EXCEPTION when opening times out or no stream exists for 3 seconds.
 * surfaceDestroyed stops the loop, waits about a second for it to end and closes the stream, while
 * mDrawLock serialises stream and geometry changes against drawing.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tortenex.common.Define;
import com.tortenex.common.MjpegInputStream;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.Tools;

public class UICamera extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * UICamera mistake event definition
     */
    public interface OnUICameraEventListener { void onUICameraEvent(int event); }

    /**
     * Sent from the render thread when the helper thread times out opening the stream, or while
     * the stream has stayed null for at least 3 seconds.
     */
    public final static int EVENT_UICAMERA_READ_STREAM_EXCEPTION = 0;
    public final static int EVENT_UICAMERA_READY = 1;

    private StkLog Log;

    /**
     * Only the value 1 changes behaviour, in surfaceDestroyed, where the redirect URL is opened
     * before the stream is closed.
     */
    private int mCgiType=0;

    private SurfaceHolder mHolder;
    private Rect mRectView;

    /**
     * Held by the render thread for a whole draw pass and by setSource, surfaceChanged and
     * setUrlforEmptyStream, so stream, geometry and source changes never interleave with a frame.
     */
    private Object mDrawLock;
    /**
     * Set by setSource and cleared by the next performOnDraw pass once it has tried to open the
     * stream.
     */
    private boolean mReloadFromCamera;

    private boolean mIsRunning;
    /**
     * Volatile so run sees a replacement thread; run exits as soon as this no longer names the
     * running thread.
     */
    private volatile Thread mRenderThread;

    private MjpegInputStream mStream;
    /**
     * Last scaled frame; it is redrawn when a read fails and recycled when a new frame replaces
     * it.
     */
    private Bitmap mPreBmp;
    /**
     * Failed frame reads since the last setSource; at 10 each further failure triggers a
     * reconnect, which resets it to 0.
     */
    private int mEmptyCount;

    private String mUrl;
    private String mUser;
    private String mPassword;
    private String mUrlRedirect;

    private UITools mUITools;

    //FPS info
    private long mDrawCount =0;
    private double mFps =0;
    private Paint mFpsPaint;
    private StringBuilder mFpsBuilder;
    private long mPreFpsTime;
    private Rect mRectFPS;
    private Paint mPaint;
    private Paint mBorderPaint;

    //For Handle Mjpeg Stream Timeout
    private long mTimeTickCount = 0;
    private boolean mIsStop = false;

    //Event listener
    public OnUICameraEventListener mListener;
    public void setUICameraEventListener(OnUICameraEventListener listener) {
        mListener = listener;
    }

    public UICamera(Context context) {
        super(context);
        init(context);
    }

    public UICamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        Log = new StkLog("UICamera");

        // Reuses the activity's shared UITools when the context is a UIActivity that has one,
        // otherwise builds its own.
        if(!(context instanceof UIActivity)) mUITools = new UITools(getContext(), true);
        else {
            mUITools = ((UIActivity)getContext())._uiTools;
            if(mUITools==null) mUITools = new UITools(getContext(), true);
        }

        mDrawLock = new Object();
        mReloadFromCamera = false;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        // The 2 dp border width is converted to pixels for the current screen density.
        mBorderPaint.setStrokeWidth(mUITools.DpToPx(2));

        mPreFpsTime = System.currentTimeMillis();

        mHolder = getHolder();
        // Registering here makes surfaceCreated, surfaceChanged and surfaceDestroyed drive the
        // whole draw lifecycle.
        mHolder.addCallback(this);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("surfaceCreated");

        // surfaceDestroyed closed the stream, so re-applying the stored source re-arms the reload
        // when the surface comes back.
        if(!TextUtils.isEmpty(mUrl)) {
            setSource(mUrl, mUser, mPassword);
        }

        mIsRunning = true;
        // A fresh thread on every creation; an old one still alive after surfaceDestroyed's wait
        // leaves its loop because mRenderThread no longer names it.
        mRenderThread = new Thread(this);
        mRenderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Ignores repeat notifications with an unchanged size, so the draw rectangle is only
        // replaced on a real resize.
        if(mRectView!=null && mRectView.width()==width && mRectView.height()==height) return;

        Log.d("surfaceChanged, wW=%d, h=%d", width, height);
        synchronized (mDrawLock){
            mRectView = new Rect(0, 0, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("surfaceDestroyed");
        // Polls every 100 ms and gives up after 10 sleeps, about one second; a pass busy reopening
        // the stream can hold the thread for up to 3 seconds, so the wait may end first.
        if(mIsRunning && mRenderThread.isAlive()){
            mIsRunning = false;
            Log.v("Waiting surface thread destroy complete...");
            int counter = 0;
            while (mRenderThread.isAlive()){
                if(counter++>=10){
                    Log.w("Wait surface thread destroy complete TIMEOUT!!.");
                    break;
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { Log.e(e); }
            }
            Log.v("Surface thread destroy Completed");
            mRenderThread = null;
        }

        if (mCgiType == 1) {
            try {
                if (mStream != null) mStream.close();
                mStream = MjpegInputStream.read(mUrlRedirect, mUser, mPassword);
            } catch (Exception e) {
                Log.e("set Stream Redirect" + e.getMessage());
            }
        }

        try {
            if (mStream != null) {
                mStream.close();
                mStream = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void drawFPS(Canvas canvas, Rect rect){
        // The FPS overlay is drawn only in debug builds.
        if(!Define.DEBUG) return;

        if(mRectFPS==null){
            if(rect==null) return;

            // Computed once from the first rectangle: the right 30% of the width and 15 dp tall,
            // e.g. a 1000 px wide view gives a box from x=700 to 1000.
            mRectFPS = new Rect(rect);
            mRectFPS.left = (int)(mRectFPS.right-(rect.width()*0.3f));
            mRectFPS.bottom = mRectFPS.top + mUITools.DpToPx(15);
        }

        if(mFpsPaint==null) mFpsPaint = new Paint();

        mFpsPaint.setColor(Color.GREEN);
        canvas.drawRect(mRectFPS, mFpsPaint);
        long timePass = System.currentTimeMillis() - mPreFpsTime;
        mFps = (double)(mDrawCount+=1) / (timePass/1000);

        // Every 10 seconds the window slides: the base time moves to 5 seconds ago and the count
        // becomes fps×5, e.g. 20 fps gives a count of 100, so the average keeps recent history.
        if(timePass >= (1000*10)){
            mPreFpsTime = System.currentTimeMillis()-(1000*5);
            mDrawCount = (int)Math.floor(mFps*5);
        }

        mFpsPaint.setTextSize(15);
        mFpsPaint.setColor(Color.BLACK);
        if(mFpsBuilder==null) mFpsBuilder = new StringBuilder(20);
        mFpsBuilder.setLength(0);
        mFpsBuilder.append("FPS: ");
        mFpsBuilder.append(Tools.toFmtString(mFps));
        mUITools.Gui.drawLeftText(canvas, mRectFPS, Color.argb(150, 0, 0, 0), mRectFPS.height() * 0.80f, false, mFpsBuilder.toString());
    }

    private void performOnDraw(){
        Canvas canvas = null;

        try {
            // Everything, including the opening wait and the frame-pacing sleep, runs under the
            // lock, so callers of setSource or surfaceChanged block until the pass ends.
            synchronized (mDrawLock){
                Bitmap bmpNew = null;
                int nCameraSetStreamStatus = 0;

                if (mReloadFromCamera) {
                    Exception excReload = null;
                    try {
                        Log.d("performOnDraw - MjpegInputStream.read URL: " + mUrl);

                        mTimeTickCount = 0;
                        Log.e("MjpegInputStream: +");

                        // Opening on a helper thread lets a hanging connection be bounded by the
                        // polling loop below instead of stalling this thread.
                        MjpegInputStreamThread readThread = new MjpegInputStreamThread(mUrl, mUser, mPassword);
                        readThread.start();

                        int i = 0;
                        // 12 polls of 250 ms give the helper about 3 seconds to report success or
                        // failure.
                        int nTimeout = 12; //250*12=3second
                        while (i < nTimeout) {
                            nCameraSetStreamStatus = readThread.getResult();

                            if (nCameraSetStreamStatus == MjpegInputStreamThread.RESULT_OK) {
                                //Thread get MjpegInputStream successful
                                mStream = readThread.getStream();
                                Log.i("MjpegInputStream.read : Get Stream");

                                break; //Get out of the while loop
                            } else if (nCameraSetStreamStatus == MjpegInputStreamThread.RESULT_EXCEPTION) {
                                //Thread get MjpegInputStream failed
                                mStream = null;
                                Log.e("MjpegInputStream.read : Read Stream Exception !");

                                break; //Get out of the while loop
                            } else {
                                //Try again
                                Log.d("MjpegInputStream.read Sleep : " + i); i++;
                                Thread.sleep(250);
                            }
                        }

                        // On timeout the helper is interrupted and given only 1 ms to end, a stream
                        // it opens later is closed, and the status is set so the listener is told
                        // below.
                        if (i >= nTimeout) {   //Timeout
                            Log.d("threadReadStream - interrupt");
                            readThread.interrupt();
                            readThread.abandon();

                            Log.d("threadReadStream - join");
                            readThread.join(1); //milli-second;

                            Log.d("threadReadStream - set null");
                            nCameraSetStreamStatus = MjpegInputStreamThread.RESULT_TIMEOUT;
                            mIsStop = true;
                        }

                        Log.e("MjpegInputStream: -");

                        // On failure the reload flag stays set, so the next pass retries
                        mReloadFromCamera = false;
                    } catch (Exception e) {
                        excReload = e;
                    }

                    if (excReload != null)
                        Log.e("performOnDraw, reload camera failed. " + excReload.getMessage());
                }
                canvas = mHolder.lockCanvas(mRectView);

                // Without a canvas the pass ends at once; the finally block posts nothing.
                if(canvas==null) return;

                long nStartTime = System.currentTimeMillis();

                // With no stream the view is filled using mPaint and the timeout checks below
                // decide whether to notify the listener.
                if(mStream==null) {
                    canvas.drawRect(mRectView, mPaint);

                    Log.e("KA>>> mStream is NULL...");

                    // A helper timeout is reported at once; otherwise a 3-second timer starts on
                    // the first stream-less pass and, once expired, notifies on every following
                    // pass until a stream appears.
                    if(nCameraSetStreamStatus == MjpegInputStreamThread.RESULT_TIMEOUT) {
                        Log.e("KA>>> MjpegInputStream read stream Timeout...");

                        if (mListener != null) {
                            mListener.onUICameraEvent(EVENT_UICAMERA_READ_STREAM_EXCEPTION);
                        }
                    } else {
                        if (mTimeTickCount == 0) {
                            mTimeTickCount = SystemClock.uptimeMillis();
                        } else {
                            if (isTimerUp()) {
                                Log.e("KA>>> MjpegInputStream wait stream Timeout...");

                                if (mListener != null) {
                                    mListener.onUICameraEvent(EVENT_UICAMERA_READ_STREAM_EXCEPTION);
                                }
                            }
                        }
                    }
                }else{

                    // Having a stream restarts the stream-less timer for the next outage.
                    mTimeTickCount = 0;

                    try{
                        bmpNew = mStream.readMjpegFrame();
                    }catch (Exception e) {
                        mEmptyCount++;
                        Log.w("Read Image failed, " + e.getMessage());

                        if(mEmptyCount>=10) {
                            Log.w("Image is NULL(count > 10), reconnect");
                            // setSource takes mDrawLock, which this thread already holds; Java
                            // monitors are reentrant, so this only closes the stream and flags a
                            // reload.
                            setSource(mUrl,mUser,mPassword);
                        }

                        // A failed read redraws the previous frame, which the identity check below
                        // then skips rescaling.
                        bmpNew = mPreBmp;
                    }

                    // Only a newly read bitmap is scaled; the previous scaled copy is recycled
                    // first so one scaled frame is held at a time.
                    if(bmpNew!=mPreBmp){
                        if (mPreBmp!=null) {
                            mUITools.Bmp.recycle(mPreBmp);
                            mPreBmp = null;
                        }

                        mPreBmp =  mUITools.Bmp.resize(null, bmpNew, mRectView.width(), mRectView.height(), StretchMode.Uniform);
                    }

                    if(mPreBmp!=null)
                        mUITools.Gui.drawCenterImg(canvas, mPaint, mRectView, mPreBmp);

                }

                drawFPS(canvas, mRectView);
                canvas.drawRect(mRectView, mBorderPaint);

                // The budget is 1000/33 ≈ 30.3 ms, truncated to 30; a pass that took 12 ms sleeps
                // 18 ms before the canvas is posted.
                long delay = (long) (1000f / 33) - (System.currentTimeMillis() - nStartTime);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            }
        }catch (Exception e) {
            // Any failure, including an interrupted sleep, is logged and followed by a one-second
            // pause before the loop's next pass.
            Log.e(e);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException Ie) {
                Log.e(e);
            }
        } finally {
            // The canvas is posted whatever happened above, so a locked surface is always
            // released.
            if (canvas != null)
                try { mHolder.unlockCanvasAndPost(canvas); } catch (Exception ignore) {}
        }
    }

    /**
     * Draws until surfaceDestroyed clears mIsRunning, or a later surfaceCreated starts another
     * thread in its place.
     */
    public void run() {
        Log.v("Begin run");
        while(mIsRunning && mRenderThread == Thread.currentThread()){
            performOnDraw();
        }
        Log.v("End run");
    }

    public boolean setSource(String szUrl, String szUser, String szPassword) {
        Log.i("setSource Url: " + szUrl + ", user: " + szUser);

        // The current stream is closed first so the render thread cannot read from it while the
        // source changes.
        synchronized (mDrawLock){
            if (mStream != null) {
                mStream.close();
                mStream = null;
            }
            // An empty URL only closes the stream; stored URL, credentials and the reload flag
            // keep their values, so a pending reload still opens the previous URL.
            if (szUrl.length() == 0)
                return true;

            mUrl = szUrl;
            mUser = szUser;
            mPassword = szPassword;
            mEmptyCount = 0;
            mReloadFromCamera = true;
        }
        return true;
    }

    public void setCgiType(int cgiType) {
        mCgiType = cgiType;
    }

    /**
     * Read only by surfaceDestroyed when the CGI type is 1.
     */
    public void setUrlforEmptyStream(String szUrlRedirect) {
        synchronized (mDrawLock){
            mUrlRedirect = szUrlRedirect;
        }
    }

    private boolean isTimerUp() {
        boolean bRet = false;
        long timeCurr = 0;

        timeCurr = SystemClock.uptimeMillis();
        // uptimeMillis is used so wall-clock changes cannot fire or postpone the 3-second
        // stream-less timeout.
        if ((timeCurr - mTimeTickCount) >= 3000) {
            // Timer timeout
            bRet = true;
        } else {
            // Timer not timeout yet
            bRet = false;
        }

        return bRet;
    }

    /**
     * Opens one MjpegInputStream off the render thread and exposes the outcome through getResult,
     * which the render thread polls.
     */
    private class MjpegInputStreamThread extends Thread {
        public static final int RESULT_PROCESSING=0;//MjpegInputStream processing
        public static final int RESULT_OK=1;        //MjpegInputStream completed
        public static final int RESULT_EXCEPTION=2; //MjpegInputStream Exception
        public static final int RESULT_TIMEOUT=3;   //MjpegInputStream read stream timeout

        private String threadUrl = null;
        private String threadUser = null;
        private String threadPassword = null;
        private MjpegInputStream threadStream = null;
        private int nResult = RESULT_PROCESSING;
        private boolean abandoned = false;

        public MjpegInputStreamThread(String szUrl, String szUser, String szPassword) {
            threadUrl = szUrl; threadUser = szUser; threadPassword = szPassword;
            nResult = RESULT_PROCESSING;
        }

        public void run() {
            try {
                MjpegInputStream stream = MjpegInputStream.read(threadUrl, threadUser, threadPassword);
                // Publishing under this object's lock pairs with abandon: whichever runs second
                // sees the other's state, so a stream opened after a timeout is always closed.
                synchronized (this) {
                    threadStream = stream;
                    nResult = RESULT_OK;
                    if (abandoned) stream.close();
                }
            } catch (Exception e) {
                Log.e("performOnDraw, reload camera failed. " + e.getMessage());
                // Lets the polling loop stop early and leave mStream null.
                nResult = RESULT_EXCEPTION;
            }
        }

        public int getResult() {
            return nResult;
        }

        public MjpegInputStream getStream() {
            // Read by the render thread only after getResult has returned RESULT_OK.
            return threadStream;
        }

        /**
         * Called on timeout: a stream opened now or later is closed, as no one takes it.
         */
        public synchronized void abandon() {
            abandoned = true;
            if (threadStream != null) threadStream.close();
        }
    }
}
