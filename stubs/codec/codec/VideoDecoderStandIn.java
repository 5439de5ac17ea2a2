/*
 * A plain stand-in for the device's H.264 video decoder, which Robolectric lacks: an AVC decoder
 * registered with Robolectric's MediaCodec shadows. It reads no real H.264, only the plain
 * stand-in encoding that stubs/mobd's desktop puts inside H.264-shaped NAL units (an SPS holding
 * the picture size, a slice holding the size and the deflated RGB pixels, with H.264's
 * emulation-prevention bytes), and draws each picture onto the output Surface, as a decoder
 * renders into it. Like any decoder under Robolectric, it reports the size it was configured with.
 * The app's start and the tests call install() before the app runs.
 */
package codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class VideoDecoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String NAME = "standin.avc.decoder";

    /**
     * The output Surface of the decoder configured on this thread: each player configures and
     * feeds its decoder on a thread of its own, while Robolectric shares one Codec among them.
     */
    private static final ThreadLocal<Surface> SURFACE = new ThreadLocal<>();

    private static volatile Bitmap shown;

    private VideoDecoderStandIn() {}

    /** Registers the decoder (again, after Robolectric reset its codec list) and forgets the last picture. */
    public static void install() {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface})
                    .build())
                .build());
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(4 << 20, 1 << 10, new VideoDecoderStandIn()));
        shown = null;
    }

    /** The picture a decoder last drew onto its output Surface, or null before the first. */
    public static Bitmap shown() {
        return shown;
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        SURFACE.set(surface);
    }

    @Override
    public void process(ByteBuffer input, ByteBuffer output) {
        byte[] data = new byte[input.remaining()];
        input.get(data);
        Bitmap picture = null;
        for (byte[] unit : units(data)) {
            int type = unit.length > 0 ? unit[0] & 0x1F : 0;
            if (type == 1 || type == 5) picture = picture(unescape(unit));
        }
        if (picture == null) return;
        shown = picture;
        Surface surface = SURFACE.get();
        if (surface == null || !surface.isValid()) return;
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(picture, 0f, 0f, null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /** The units between the Annex-B start codes. */
    private static List<byte[]> units(byte[] b) {
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        for (int i = 0; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                ends.add(i > 0 && b[i - 1] == 0 ? i - 1 : i);
                starts.add(i + 3);
                i += 2;
            }
        }
        ends.add(b.length);
        List<byte[]> out = new ArrayList<>();
        for (int n = 0; n < starts.size(); n++) {
            int from = starts.get(n), to = ends.get(n + 1);
            byte[] u = new byte[Math.max(0, to - from)];
            System.arraycopy(b, from, u, 0, u.length);
            out.add(u);
        }
        return out;
    }

    /** The unit's body without its header, emulation-prevention bytes and stop bit. */
    private static byte[] unescape(byte[] unit) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = 1; i < unit.length; i++) {
            int v = unit[i] & 0xFF;
            if (zeros >= 2 && v == 3) {
                zeros = 0;
                continue;
            }
            o.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        byte[] body = o.toByteArray();
        int n = body.length;
        while (n > 0 && body[n - 1] == 0) n--;
        if (n > 0 && (body[n - 1] & 0xFF) == 0x80) n--;
        byte[] out = new byte[n];
        System.arraycopy(body, 0, out, 0, n);
        return out;
    }

    /** A slice's picture: width and height, then the deflated RGB pixels; null when unreadable. */
    private static Bitmap picture(byte[] body) {
        if (body.length < 4) return null;
        int w = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
        int h = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
        if (w <= 0 || h <= 0) return null;
        byte[] rgb = new byte[w * h * 3];
        Inflater z = new Inflater();
        try {
            z.setInput(body, 4, body.length - 4);
            int got = 0;
            while (got < rgb.length && !z.finished()) {
                int n = z.inflate(rgb, got, rgb.length - got);
                if (n == 0 && (z.needsInput() || z.needsDictionary())) break;
                got += n;
            }
            if (got < rgb.length) return null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            z.end();
        }
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | (rgb[3 * i + 2] & 0xFF);
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }
}
