package org.jcodec.api;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.BitmapUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class StkSequenceEncoder {

    private SeekableByteChannel ch;
    private H264Encoder encoder;
    private FramesMP4MuxerTrack outTrack;
    private ByteBuffer _out;
    private int frameNo;
    private MP4Muxer muxer;
    private Transform transform;
    private Picture toEncode;
    private ArrayList<ByteBuffer> spsList;
    private ArrayList<ByteBuffer> ppsList;

    public StkSequenceEncoder(File out) throws IOException {
        this.ch = NIOUtils.writableFileChannel(out);

        // Muxer that will store the encoded frames
        muxer = new MP4Muxer(ch, Brand.MP4);

        // Add video track to muxer
        // (timed in milliseconds, as the recordings' frame times are)
        outTrack = muxer.addTrack(TrackType.VIDEO, 1000);

        // Allocate a buffer big enough to hold output frames
        _out = ByteBuffer.allocate(3840 * 2160 * 3 / 2);

        // Create an instance of encoder
        encoder = new H264Encoder();

        // Transform to convert between RGB and YUV
        transform = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);

        spsList = new ArrayList<ByteBuffer>();
        ppsList = new ArrayList<ByteBuffer>();
    }

    /**
     * Encodes a native {@link Picture} into the video
     * track
     *
     * @param pic
     * @throws IOException
     */
    public void encodeNativeFrame(Picture pic, int frameMs) throws IOException {
        // The target picture is sized from the first frame, so later frames must share its
        // dimensions.
        if (toEncode == null) {
            toEncode = Picture.create(pic.getWidth(), pic.getHeight(),
                    encoder.getSupportedColorSpaces()[0]);
        }

        // Perform conversion
        transform.transform(pic, toEncode);

        // Encode image into H.264 frame, the result is stored in '_out' buffer
        _out.clear();
        ByteBuffer result = encoder.encodeFrame(toEncode, _out);

        // Based on the frame above form correct MP4 packet
        spsList.clear();
        // The lists are cleared each frame, so finish() stores the parameter sets taken from the
        // last frame only. If no frame was encoded, both lists are empty.
        ppsList.clear();
        H264Utils.wipePS(result, spsList, ppsList);
        // Encodes the frame as a length-prefixed packet, matching the 4-byte length size given in
        // finish().
        H264Utils.encodeMOVPacket(result);

        // Add packet to video track
        // (it lasts its frame time, frameMs, and starts where the earlier frames end)
        long pts = outTrack.getTrackTotalDuration();
        outTrack.addFrame(new MP4Packet(result, pts, 1000, frameMs, frameNo, true, null, pts, 0));

        frameNo++;
    }

    /**
     * Encodes a {@link Bitmap} into the video track
     *
     * @param image
     * @throws IOException
     */
    public void encodeImage(Bitmap image, int frameMs) throws IOException {
        encodeNativeFrame(BitmapUtil.fromBitmap(image), frameMs);
    }

    /**
     * Finalizes the encoding by writing the MP4 header.
     *
     * @throws IOException
     */
    public void finish() throws IOException {
        // Push saved SPS/PPS to a special storage in MP4
        outTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));

        // Write MP4 header and finalize recording
        muxer.writeHeader();
        NIOUtils.closeQuietly(ch);
    }
}
