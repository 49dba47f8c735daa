// Stand-in for the image and video server (http://<server>:83/resources/...) and for the APK the
// update server offers: every .png/.jpg is a small solid-colour PNG, every .m3u8 is a short VOD
// HLS playlist, every .ts segment is a few MPEG-TS null packets.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Media {

    static final int SEGMENTS = 3;
    static final int SEGMENT_SECONDS = 10;

    static StubServer.Reply answer(String path) throws IOException {
        String lower = path.toLowerCase();
        if (!lower.startsWith("/resources/")) {
            return StubServer.Reply.text(404, "not found");
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return new StubServer.Reply(200, "image/png", png(path.hashCode()));
        }
        if (lower.endsWith(".m3u8")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".m3u8".length());
            return new StubServer.Reply(200, "application/vnd.apple.mpegurl", playlist(name));
        }
        if (lower.endsWith(".ts")) {
            return new StubServer.Reply(200, "video/mp2t", segment());
        }
        return StubServer.Reply.text(404, "not found");
    }

    /** A 64x36 PNG of one colour picked from the seed. */
    static byte[] png(int seed) throws IOException {
        int width = 64, height = 36;
        int rgb = java.awt.Color.HSBtoRGB((seed & 0xff) / 255f, 0.45f, 0.75f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A VOD media playlist whose segments sit next to it: name_0.ts, name_1.ts, ... */
    static byte[] playlist(String name) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < SEGMENTS; i++) {
            m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(name).append('_').append(i).append(".ts\n");
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        return m3u8.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Eight MPEG-TS null packets (PID 0x1FFF). */
    static byte[] segment() {
        byte[] ts = new byte[188 * 8];
        Arrays.fill(ts, (byte) 0xFF);
        for (int p = 0; p < ts.length; p += 188) {
            ts[p] = 0x47;
            ts[p + 1] = 0x1F;
            ts[p + 2] = (byte) 0xFF;
            ts[p + 3] = 0x10;
        }
        return ts;
    }

    /** A tiny zip standing in for the update's APK. */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stub.txt"));
            zip.write("stand-in for the lam_dew update APK\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
