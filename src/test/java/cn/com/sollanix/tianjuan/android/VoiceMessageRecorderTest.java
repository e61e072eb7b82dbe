/*
 * Tests the voice-message recorder's too-short recording, its cancel and its WAV header. Each test
 * starts from recording r1, with a fake microphone that blocks on its first read until the gate
 * opens.
 */
package cn.com.sollanix.tianjuan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageRecorderTest {
  private final CountDownLatch gate = new CountDownLatch(1);
  private Page page;

  @Before
  public void recording() {
    Page.grantMicrophone();
    // Zero bytes allowed means the audio thread sits inside its first read until the test counts
    // the gate down.
    Page.microphone(0, gate);
    page = new Page().loaded();
    page.post("{\"type\":\"record.start\",\"id\":\"r1\"}");
  }

  @Test
  public void underASecondIsTooShort() throws Exception {
    page.post("{\"type\":\"record.finish\",\"id\":\"r1\"}");
    gate.countDown();
    assertEquals("说话时间太短，请至少录制 1 秒。", page.await("record.end").getString("text"));
  }

  @Test
  public void cancelEndsAtOnceAndNothingFollows() throws Exception {
    // A cancel for a different id is ignored and sends nothing.
    page.post("{\"type\":\"record.cancel\",\"id\":\"r2\"}");
    assertEquals(0, page.port.getReceivedMessages().size());
    page.post("{\"type\":\"record.cancel\",\"id\":\"r1\"}");
    // A cancel for the live id answers record.end with empty text at once, while the read is still
    // blocked.
    assertEquals("{\"type\":\"record.end\",\"id\":\"r1\",\"text\":\"\"}", page.port.getReceivedMessages().get(0));
    gate.countDown();
    // The next recording starts on the same audio thread, after whatever the first could still send.
    page.post("{\"type\":\"record.start\",\"id\":\"r2\"}");
    page.await("record.started");
    page.post("{\"type\":\"record.cancel\",\"id\":\"r2\"}");
    // A second recording starts on the same audio thread and is cancelled, yet r1 still appears in
    // only one message, so nothing of the first recording arrives after its end.
    assertEquals(1, page.port.getReceivedMessages().stream().filter(message -> message.contains("\"r1\"")).count());
  }

  @Test
  public void wavHeaderDescribes16KhzMono16Bit() {
    gate.countDown();
    ByteBuffer wav = ByteBuffer.wrap(VoiceMessageRecorder.wav(new byte[6])).order(ByteOrder.LITTLE_ENDIAN);
    // Six data bytes plus the 44-byte header make 50, and the RIFF size at offset 4 is 50 minus 8,
    // so 42. Offset 22 gives one channel, and the byte rate is 16,000 × 1 channel × 2 bytes, so
    // 32,000.
    assertEquals(50, wav.capacity());
    assertArrayEquals("WAVEfmt ".getBytes(), Arrays.copyOfRange(wav.array(), 8, 16));
    assertEquals(42, wav.getInt(4));
    assertEquals(1, wav.getShort(22));
    assertEquals(16_000, wav.getInt(24));
    assertEquals(32_000, wav.getInt(28));
    assertEquals(16, wav.getShort(34));
    assertEquals(6, wav.getInt(40));
  }
}
