package DrabeRel.Media;

import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * NVIDIA GPU video decoding (CUVID) for the JavaCV grabbers. It is used only
 * where an NVIDIA driver is installed; everywhere else FFmpeg decodes in software.
 */
public class GpuAccel {

    private static final boolean GPU_DECODE = new File("/dev/nvidiactl").exists()
            || new File(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"), "System32\\nvcuda.dll").exists();

    public static boolean isGpuDecodeEnabled() {
        return GPU_DECODE;
    }

    public static void configure(FFmpegFrameGrabber grabber) {
        if (GPU_DECODE) grabber.setVideoCodecName("h264_cuvid");
    }

    /** A software-decoding grabber for the file after GPU decoding failed; the caller starts it. */
    public static FFmpegFrameGrabber fallbackStart(String path) {
        System.out.println("[GpuAccel] GPU decode failed, using software decode: " + path);
        return new FFmpegFrameGrabber(path);
    }
}
