/*
 * Plays a sound resource from the class path, starting a new thread on each call to play. run
 * opens a SourceDataLine in the stream's own format and copies the stream into it in 10000-byte
 * chunks.
 */
package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class SoundPlayer implements Runnable
{
    private Object lock;
    private String resourceName;

    public SoundPlayer(String res)
    {
        resourceName = res;
    }

    public final void play()
    {
        (new Thread(this)).start();
    }

    public final void run()
    {
        // Any failure, such as a missing resource or an unavailable line, ends playback with no
        // message.
        try {
            AudioInputStream stream =
                AudioSystem.getAudioInputStream(getClass()
                                                .getResourceAsStream(resourceName));
            AudioFormat format = stream.getFormat();
            SourceDataLine line = (SourceDataLine)
                AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            line.open(format);
            line.start();
            byte[] buffer = new byte[10000];
            int count;
            while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
                if (count >= 0)
                    line.write(buffer, 0, count);
            }
            if (lock != null) {
                synchronized(lock) { lock.notify(); }
                lock = null;
            }
            // drain blocks until the queued audio has played, so that close does not cut the sound
            // short.
            line.drain();
            line.close();
        }
        catch(Exception e) { }
    }
}
