package com.evdavan.lh.upload;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes real MP4 videos for the tests: an H.264 baseline stream of one frame a second, muxed by
 * mp4parser. A key frame is an IDR picture of plain grey (every macroblock predicted, no residual)
 * or, for a big file, of raw PCM macroblocks; the frames between repeat it (all macroblocks
 * skipped).
 */
final class Mp4Maker {

    private Mp4Maker() {
    }

    /**
     * A video of width x height, seconds long, with a key frame every keyEvery seconds (at least 2:
     * mp4parser's H.264 reader does not part IDR pictures that follow each other).
     */
    static void write(File file, int width, int height, int seconds, int keyEvery, boolean pcm) throws IOException {
        int mbW = (width + 15) / 16, mbH = (height + 15) / 16;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bits sps = new Bits();
        // profile baseline, constrained, level 3; ids 0; frame_num 4 bits; poc type 2; 1 reference
        sps.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0);
        sps.ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
        boolean crop = mbW * 16 != width || mbH * 16 != height;
        sps.u(1, crop ? 1 : 0);
        if (crop) {
            sps.ue(0).ue((mbW * 16 - width) / 2).ue(0).ue((mbH * 16 - height) / 2);
        }
        nal(stream, 3, 7, sps.u(1, 0).rbsp());
        // CAVLC, one slice group, qp 26, deblocking control present
        nal(stream, 3, 8, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).rbsp());
        for (int i = 0; i < seconds; i++) {
            Bits slice = new Bits().ue(0);
            if (i % keyEvery == 0) {
                // I slice, frame_num 0, idr_pic_id 0, no marking changes, deblocking off
                slice.ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
                for (int mb = 0; mb < mbW * mbH; mb++) {
                    if (pcm) {
                        slice.ue(25).align();
                        for (int s = 0; s < 384; s++) {
                            slice.u(8, 0x80);
                        }
                    } else {
                        // I_16x16, DC prediction, no coded blocks; chroma DC; qp delta 0; no DC coefficients
                        slice.ue(3).ue(0).se(0).u(1, 1);
                    }
                }
                nal(stream, 3, 5, slice.rbsp());
            } else {
                // P slice, next frame_num, no overrides; every macroblock skipped
                slice.ue(5).ue(0).u(4, i % keyEvery % 16).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1).ue(mbW * mbH);
                nal(stream, 2, 1, slice.rbsp());
            }
        }
        Movie movie = new Movie();
        movie.addTrack(new H264TrackImpl(new MemoryDataSourceImpl(stream.toByteArray()), "und", 1000, 1000));
        Container mp4 = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(file);
        try {
            mp4.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    /** An Annex B NAL unit: start code, header, payload with emulation prevention bytes. */
    private static void nal(ByteArrayOutputStream out, int refIdc, int type, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(refIdc << 5 | type);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros == 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] rbsp() {
            u(1, 1).align();
            return out.toByteArray();
        }
    }
}
