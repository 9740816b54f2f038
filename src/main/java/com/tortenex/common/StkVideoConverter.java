/*
 * Converts a recorded camera file into an MP4 on a background task while a progress dialog is on
 * screen. onPreExecute creates the dialog, onProgressUpdate changes its message and onPostExecute
 * dismisses it. doInBackground reads a 4-byte type header, then one record per loop pass. H264
 * records go to a MediaMuxer, with the track format taken from a one-frame MP4 re-encoded from the
 * first decodable frame. JPG records are decoded to bitmaps for StkSequenceEncoder. Afterwards the
 * output is announced to the media scanner and the input and temporary files are deleted.
 */
package com.tortenex.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.tortenex.ehomeTEK.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.api.StkSequenceEncoder;

import vstc2.nativecaller.NativeCaller;

public class StkVideoConverter extends AsyncTask<Void, String, Void>
{

    private StkLog Log = new StkLog("StkVideoConverter");

    // ###########################
    // ## DEFINE PRIVATE OBJECT ##
    // ###########################
    private ProgressDialog mProgDlg;
    private Activity _act;
    private String _filePathName;

    /**
     * mkdirs also creates any missing parent folders; for flag "video" the result is the folder
     * eHome/video on external storage.
     */
    public static File createFilePath(String flag)
    {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "eHome/" + flag);
        if (!mediaStorageDir.exists())
        {
            mediaStorageDir.mkdirs();
        }
        return mediaStorageDir;
    }

    /**
     * Little-endian, lowest byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] intToByte(int res)
    {
        byte[] targets = new byte[4];
        for (int i = 0; i < targets.length; i++)
        {
            targets[i] = (byte) (res & 0xff);
            res = res >> 8;
        }
        return targets;
    }

    /**
     * Inverse of intToByte and needs at least four bytes; masking each byte with 0xFF stops
     * negative bytes from sign-extending into the higher bits.
     */
    public static int byteToInt(byte[] bytes)
    {
        return bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16
                | (bytes[3] & 0xFF) << 24;
    }

    public static byte[] longToByte(long res)
    {
        byte[] targets = new byte[8];
        for (int i = 0; i < targets.length; i++)
        {
            targets[i] = (byte) (res & 0xff);
            res = res >> 8;
        }
        return targets;
    }

    /**
     * Each byte is cast to long before shifting, because an int shift by 32 or more would wrap the
     * shift distance and lose the upper bytes.
     */
    public static long byteToLong(byte[] bytes)
    {
        return ((long) (0xff & bytes[0])) | ((long) (0xff & bytes[1])) << 8
                | ((long) (0xff & bytes[2])) << 16 | ((long) (0xff & bytes[3])) << 24
                | ((long) (0xff & bytes[4])) << 32 | ((long) (0xff & bytes[5])) << 40
                | ((long) (0xff & bytes[6])) << 48 | ((long) (0xff & bytes[7])) << 56;
    }

    // ####################
    // ## CONSTRUCTORS ##
    // ####################
    public StkVideoConverter(Activity act, String filePathName)
    {
        // The activity supplies the dialog context, string resources and the broadcast; output
        // file names are derived from the input path.
        _act = act;
        _filePathName = filePathName;
    }

    @Override
    protected void onPreExecute()
    {
        Log.i("[VStarCamServiceTask] onPreExecute");
        // Runs on the UI thread before doInBackground, so the dialog exists before any progress
        // update arrives.
        mProgDlg = new ProgressDialog(_act);
        mProgDlg.setTitle(R.string.app_name);
        mProgDlg.setMessage(_act.getString(R.string.app_global_please_wait));
        mProgDlg.show();
    }

    @Override
    protected void onProgressUpdate(String... p)
    {
        // Ignores updates when the dialog was never created or is already dismissed; only the
        // first string is shown.
        if (null != mProgDlg && mProgDlg.isShowing())
        {
            mProgDlg.setMessage(p[0]);
        }
    }

    /**
     * Returns the format of the first track whose MIME type starts with "video/", or null on no
     * match or any exception; a null keeps mediaFormatVideo unset so the next decodable frame
     * retries.
     */
    private MediaFormat getMediaFormatFromFile(File file)
    {
        try
        {
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(file.getAbsolutePath());
            for (int index = 0; index < mediaExtractor.getTrackCount(); index++)
            {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(index);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/"))
                {
                    return mediaFormat;
                }
            }
            if (mediaExtractor != null) mediaExtractor.release();
        }
        catch (Exception e)
        {
            Log.e(e);
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        int type = 0;
        File infilePath = null;
        File tmpFilePath = null;
        File outFilePath = null;

        Log.i("doInBackground, Waiting Service Stop");
        FileInputStream fis = null;
        MediaMuxer mMediaMuxer = null;
        StkSequenceEncoder mEncoder = null;
        try
        {

            infilePath = new File(_filePathName);
            // For input /x/rec the temporary file is /x/rec_tmp.mp4 and the output is /x/rec.mp4.
            tmpFilePath = new File(infilePath.getAbsolutePath() + "_tmp.mp4");
            outFilePath = new File(infilePath.getAbsolutePath() + ".mp4");
            mMediaMuxer = new MediaMuxer(
                    outFilePath.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // One BufferInfo is reused for every sample, so offset and key-frame flag are set once
            // and presentationTimeUs accumulates across frames.
            MediaCodec.BufferInfo mediaBufferInfo = new MediaCodec.BufferInfo();
            mediaBufferInfo.offset = 0;
            mediaBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            mediaBufferInfo.presentationTimeUs = 0;
            fis = new FileInputStream(infilePath);

            byte[] baType = new byte[4];
            // Type 1 selects H264 records and 2 selects JPG records; the log prints "JPG" for any
            // value other than 1.
            fis.read(baType);
            type = byteToInt(baType);
            Log.d("Souce Type: %s", ((type == 1) ? "H264" : "JPG"));

            byte[] baFrameSize = new byte[4];
            byte[] baUnused = new byte[4];
            byte[] baFrameTime = new byte[4];
            byte[] rgb565 = new byte[0];
            byte[] data = new byte[256];
            // Sized for one 1280x720 YUV420 frame: 1280 * 720 * 3 / 2 = 1,382,400 bytes.
            byte[] decData = new byte[1280 * 720 * 3 / 2];
            int[] outWidthHeight = new int[2];

            MediaFormat mediaFormatVideo = null;

            // -1 marks that no track has been added and the muxer has not been started.
            int videoTrackIndex = -1;

            while (fis.available() > 0)
            {
                int dlen = 0;

                switch (type)
                {
                    case 1:
                    {
                        // H264 record: frame size, unused field, frame time, frame data
                        fis.read(baFrameSize);
                        fis.read(baUnused);
                        fis.read(baFrameTime);
                        dlen = byteToInt(baFrameSize);
                        int dTime = byteToInt(baFrameTime);
                        // The buffer only grows, to the largest frame seen so far, and is reused
                        // for later records.
                        if (data.length < dlen) data = new byte[dlen];

                        fis.read(data, 0, dlen);
                        Log.d("h264, available=%d, size=%d, time=%d", fis.available(), dlen, dTime);
                        // The first decodable frame is encoded once to obtain the video track format
                        if (mediaFormatVideo == null
                                && NativeCaller.DecodeH264Frame(data, 1, decData, dlen, outWidthHeight) > 0)
                        {
                            int width = outWidthHeight[0];
                            int height = outWidthHeight[1];
                            // RGB565 needs two bytes per pixel, so a 640x480 frame needs 614,400
                            // bytes.
                            if (rgb565.length < (width * height * 2))
                            {
                                rgb565 = new byte[width * height * 2];
                            }
                            NativeCaller.YUV4202RGB565(decData, rgb565, width, height);

                            Bitmap btmp = Bitmap.createBitmap(width, height,
                                    Bitmap.Config.RGB_565);
                            btmp.copyPixelsFromBuffer(ByteBuffer
                                    .wrap(rgb565));

                            if (null == mEncoder)
                            {
                                mEncoder = new StkSequenceEncoder(tmpFilePath);
                            }
                            // Encoding one image and finishing produces a complete MP4 whose track
                            // format can be read back; clearing mEncoder afterwards keeps the
                            // final finish call from running on it again.
                            mEncoder.encodeImage(btmp, dTime);

                            mEncoder.finish();
                            mediaFormatVideo = getMediaFormatFromFile(tmpFilePath);
                            mEncoder = null;
                        }

                        if (mediaFormatVideo != null)
                        {
                            // MediaMuxer requires addTrack before start, so both happen once, on
                            // the first frame after the format is known; frames read before that
                            // are not written.
                            if (videoTrackIndex == -1)
                            {
                                videoTrackIndex = mMediaMuxer
                                        .addTrack(mediaFormatVideo);
                                mMediaMuxer.start();
                            }
                            if (videoTrackIndex != -1)
                            {
                                mediaBufferInfo.size = dlen;
                                // dTime is taken as milliseconds and converted to microseconds;
                                // with dTime 40 the samples get 40000, 80000 and so on.
                                mediaBufferInfo.presentationTimeUs += dTime * 1000;
                                mMediaMuxer.writeSampleData(videoTrackIndex,
                                        ByteBuffer.wrap(data), mediaBufferInfo);
                            }
                        }
                        break;
                    }

                    case 2:
                    {
                        // JPG record: image size, frame time, image data
                        if (null == mEncoder)
                        {
                            // For JPG input the encoder writes straight to the output file and the
                            // muxer is never started.
                            mEncoder = new StkSequenceEncoder(outFilePath);
                        }
                        byte[] baSize = new byte[4];
                        byte[] baTime = new byte[4];
                        byte[] jpgData;

                        fis.read(baSize);
                        fis.read(baTime);
                        int time = byteToInt(baTime);
                        jpgData = new byte[byteToInt(baSize)];

                        fis.read(jpgData);

                        Bitmap bitmap = BitmapFactory.decodeByteArray(jpgData, 0,
                                jpgData.length);
                        // Records that BitmapFactory cannot decode are skipped rather than ending
                        // the conversion.
                        if (null != bitmap)
                        {
                            mEncoder.encodeImage(bitmap, time);
                        }
                        break;
                    }
                }
            }

            if (null != mEncoder)
            {
                mEncoder.finish();
            }
            // stop is only valid on a started muxer, while release runs either way.
            if (videoTrackIndex != -1) mMediaMuxer.stop();
            mMediaMuxer.release();

            // Asks the media scanner to index the new file so gallery apps can find it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(outFilePath));
            _act.sendBroadcast(intent);

            // Only reached when no exception occurred, so on failure the input and temporary files
            // are kept.
            if (infilePath.exists())
            {
                infilePath.delete();
            }
            if (tmpFilePath.exists())
            {
                tmpFilePath.delete();
            }
        }
        catch (Exception e)
        {
            Log.e(e);
        }
        finally
        {
            // The input stream is closed on both the success and the exception path.
            if (null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void param)
    {
        Log.i("onPostExecute");

        try
        {

            // Any exception from dismissing the dialog is logged rather than thrown on the UI
            // thread.
            if (null != mProgDlg)
            {
                mProgDlg.dismiss();
            }
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }
}
