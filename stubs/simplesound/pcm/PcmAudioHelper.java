// Stand-in for simplesound's PcmAudioHelper (source copy the app vendored): wraps raw little-endian PCM
// samples in a WAV file.
package simplesound.pcm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class PcmAudioHelper {

    public static void convertRawToWav(WavAudioFormat format, File raw, File wav) throws IOException {
        byte[] data = Files.readAllBytes(raw.toPath());
        int blockAlign = format.channels * format.bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) format.channels).putInt(format.sampleRate)
                .putInt(format.sampleRate * blockAlign).putShort((short) blockAlign)
                .putShort((short) format.bitsPerSample).put("data".getBytes()).putInt(data.length);
        FileOutputStream out = new FileOutputStream(wav);
        out.write(header.array());
        out.write(data);
        out.close();
    }
}
