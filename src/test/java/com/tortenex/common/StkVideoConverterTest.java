/*
 * Tests StkVideoConverter on recordings built byte by byte. convert() writes one to the app's
 * files dir, runs the converter task on an Activity and returns the .mp4 path, and each test then
 * reads that file with jcodec. The JPEG test checks frame count, duration and width. The H.264
 * test checks the format Mp4Extractor built and that the output bytes equal the frames in order.
 */
package com.tortenex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;

import com.tortenex.AppHost;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Recordings (made here, a few small frames) turned into MP4. Robolectric's MediaMuxer writes the
 * samples it is given as they are, and its MediaExtractor knows no file: Mp4Extractor reads the
 * MP4 it is given with jcodec, as the platform's extractor would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StkVideoConverterTest.Mp4Extractor.class)
public class StkVideoConverterTest {
	/**
	 * Shared by both recordings and their assertions: 64 by 48 pixels, three frames, 100 ms per
	 * frame.
	 */
	private static final int WIDTH = 64, HEIGHT = 48, FRAMES = 3, FRAME_MS = 100;

	@Implements(MediaExtractor.class)
	public static class Mp4Extractor extends ShadowMediaExtractor {
		/**
		 * Holds the format of the last file given to any MediaExtractor. Being static, it carries
		 * over between extractors and tests, and it is read after convert() returns.
		 */
		static MediaFormat read;

		@Implementation
		protected void setDataSource(String path) {
			try {
				MP4Demuxer mp4 = new MP4Demuxer(NIOUtils.readableFileChannel(path));
				// Only the first sample entry of the video track supplies the width and height.
				VideoSampleEntry video = (VideoSampleEntry) mp4.getVideoTrack().getSampleEntries()[0];
				read = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, video.getWidth(), video.getHeight());
				// The track is added before super.setDataSource, so the shadow has one registered
				// for this path when it loads it.
				addTrack(DataSource.toDataSource(path), read, new byte[0]);
			} catch (IOException e) {
				// A file jcodec cannot read surfaces as IllegalArgumentException, since this
				// setDataSource declares no IOException.
				throw new IllegalArgumentException(e);
			}
			super.setDataSource(path);
		}
	}

	/**
	 * Uses the converter's own int encoding, so the header fields written here match what it
	 * reads.
	 */
	private static byte[] le(int value) {
		return StkVideoConverter.intToByte(value);
	}

	private static File convert(byte[] recording) throws Exception {
		// The converter reads this path and writes path + ".mp4". Files.write overwrites a file
		// left from an earlier test.
		File file = new File(AppHost.app().getFilesDir(), "record");
		Files.write(file.toPath(), recording);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		StkVideoConverter converter = new StkVideoConverter(act, file.getPath());
		converter.execute();
		// Waits up to 30 s of real time, running the main looper so the task's completion on that
		// looper can happen.
		AppHost.waitFor(() -> converter.getStatus() == AsyncTask.Status.FINISHED, 30000);
		assertFalse("the recording is removed once converted", file.exists());
		return new File(file.getPath() + ".mp4");
	}

	@Test
	public void aJpegRecordingBecomesAnMp4WithItsFrames() throws Exception {
		ByteArrayOutputStream recording = new ByteArrayOutputStream();
		// The leading 2 precedes JPEG frames. Each frame is written as its size, its frame time
		// and then its bytes.
		recording.write(le(2));
		for (int i = 0; i < FRAMES; i++) {
			Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			// Each frame gets its own opaque colour: i = 0 gives black, 1 gives 0xFF402010 and 2
			// gives 0xFF804020.
			frame.eraseColor(0xFF000000 | i * 0x402010);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			recording.write(le(jpeg.size()));
			recording.write(le(FRAME_MS));
			jpeg.writeTo(recording);
		}
		File mp4 = convert(recording.toByteArray());
		MP4Demuxer read = new MP4Demuxer(NIOUtils.readableFileChannel(mp4));
		assertEquals(FRAMES, read.getVideoTrack().getFrameCount());
		// Three frames of 100 ms give 3 * 100 / 1000.0 = 0.3 s, compared in seconds.
		assertEquals("each frame lasts its frame time", FRAMES * FRAME_MS / 1000.0, read.getVideoTrack().getDuration().scalar(), 1e-9);
		assertEquals(WIDTH, ((VideoSampleEntry) read.getVideoTrack().getSampleEntries()[0]).getWidth());
	}

	@Test
	public void anH264RecordingIsDecodedAndItsFramesMuxed() throws Exception {
		ByteArrayOutputStream recording = new ByteArrayOutputStream(), frames = new ByteArrayOutputStream();
		// The leading 1 precedes H.264 frames. Each frame is written as its size, 0, its frame
		// time and then its bytes.
		recording.write(le(1));
		H264Encoder encoder = new H264Encoder();
		for (int i = 0; i < FRAMES; i++) {
			Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420);
			// Luma 60, 100 and 140 with neutral chroma 128 makes three grey frames of different
			// brightness.
			Arrays.fill(picture.getPlaneData(0), 60 + 40 * i);
			Arrays.fill(picture.getPlaneData(1), 128);
			Arrays.fill(picture.getPlaneData(2), 128);
			// 64 * 48 * 3 = 9216 bytes is the output room given for one encoded frame.
			ByteBuffer h264 = encoder.encodeFrame(picture, ByteBuffer.allocate(WIDTH * HEIGHT * 3));
			byte[] frame = NIOUtils.toArray(h264);
			recording.write(le(frame.length));
			recording.write(le(0));
			recording.write(le(FRAME_MS));
			recording.write(frame);
			frames.write(frame);
		}
		File mp4 = convert(recording.toByteArray());
		assertEquals(WIDTH, Mp4Extractor.read.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(HEIGHT, Mp4Extractor.read.getInteger(MediaFormat.KEY_HEIGHT));
		// The MP4 is compared byte for byte with the frames concatenated in order.
		assertArrayEquals(frames.toByteArray(), Files.readAllBytes(mp4.toPath()));
	}
}
