import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** Starts the game as a phone does and waits through the splash to the sound prompt. */
public class SmokeTest {
   private Phone phone;

   @After
   public void tearDown() throws Exception {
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
      assertNull(phone.failure());
   }
}
