import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** Starts the game as a phone does and waits through the splash to the sound prompt. */
public class SmokeTest {
   private Phone phone;

   @After
   public void tearDown() throws Exception {
      // phone is null when Phone.start failed, which leaves nothing to close.
      if (phone != null) {
         phone.close();
      }
   }

   @Test
   public void splashLeadsToSoundPrompt() throws Exception {
      phone = Phone.start();
      phone.waitFor("GameUtil.canvas.state", 2, 30000);
      Thread.sleep(500);
      assertEquals("the prompt waits for a key", 2, phone.getInt("GameUtil.canvas.state"));
      // failure() is null, meaning the game has reported no failure.
      assertNull(phone.failure());
   }

   /** An image is read whole from a stream that hands over a few bytes a call, as a jar's stream may. */
   @Test
   public void imageReadFromShortReads() throws Exception {
      phone = Phone.start();
      phone.waitFor("GameUtil.canvas.state", 2, 30000);
      DataInputStream in = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/res/date/p.dat")) {
         public int read(byte[] b, int off, int len) throws IOException {
            // Each read returns at most 8 bytes, so readImage has to loop until it has all it asks
            // for.
            return super.read(b, off, Math.min(len, 8));
         }
      });
      // The file opens with a count of 4-byte entries, and skipping them reaches the first image.
      // For example, 3 entries means skipping 12 bytes.
      in.skipBytes(in.readInt() * 4);
      Object image = phone.call("GameUtil", "readImage", in), loaded = phone.get("GameUtil.images[0]");
      assertArrayEquals(rgb(loaded), rgb(image));
   }

   int[] rgb(Object image) throws Exception {
      int w = (Integer) phone.call(image, "getWidth"), h = (Integer) phone.call(image, "getHeight");
      int[] px = new int[w * h];
      phone.call(image, "getRGB", px, 0, w, 0, 0, w, h);
      return px;
   }
}
