package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.SayIt;

import java.nio.ByteBuffer;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.system.MemoryUtil;

/**
 * Microphone capture through OpenAL's capture device, straight through LWJGL.
 * Also offers the device list for choosing one.
 */
final class OpenAlMicrophone implements Microphone.Source {
  /** 100 ms at 16 kHz, 16-bit mono. */
  private static final int SAMPLES = 1600;

  private final long device;
  /**
   * Holds one chunk: 1600 samples × 2 bytes = 3200 bytes.
   */
  private final ByteBuffer buffer = BufferUtils.createByteBuffer(SAMPLES * 2);
  private volatile boolean running = true;

  private OpenAlMicrophone(long device) {
    this.device = device;
  }

  /** The names OpenAL reports as capture devices; empty if it has none. */
  static List<String> devices() {
    try {
      // Catching Throwable means errors such as a missing native library also give an empty list.
      List<String> list = ALUtil.getStringList(MemoryUtil.NULL, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
      return list == null ? List.of() : list;
    } catch (Throwable e) {
      return List.of();
    }
  }

  /** Opens the default microphone, or returns null if OpenAL cannot help. */
  static OpenAlMicrophone open() {
    return open("");
  }

  /** Opens {@code name}, falling back to the default if that device is not there. */
  static OpenAlMicrophone open(String name) {
    try {
      long d = MemoryUtil.NULL;
      // A saved name is only tried if OpenAL still lists it. Otherwise the default is used.
      if (name != null && !name.isBlank() && devices().contains(name)) {
        // 16 kHz mono 16-bit, with a capture buffer of 16000 samples, one second of audio.
        d = ALC11.alcCaptureOpenDevice(name, 16000, AL10.AL_FORMAT_MONO16, 16000);
        if (d == MemoryUtil.NULL) {
          SayIt.LOGGER.warn("OpenAL microphone {} did not open, using the default", name);
        }
      }
      if (d == MemoryUtil.NULL) {
        // The cast picks the CharSequence overload. A bare null would be ambiguous.
        d = ALC11.alcCaptureOpenDevice((CharSequence) null, 16000,
            AL10.AL_FORMAT_MONO16, 16000);
      }
      if (d == MemoryUtil.NULL) return null;
      ALC11.alcCaptureStart(d);
      return new OpenAlMicrophone(d);
    } catch (Throwable e) {
      SayIt.LOGGER.warn("OpenAL capture unavailable: {}", e.toString());
      return null;
    }
  }

  @Override
  public int read(byte[] chunk) {
    // Blocks, polling every 20 ms, until a full 100 ms chunk is ready. Returns -1 once stopped or
    // interrupted.
    while (running) {
      int ready = ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES);
      if (ready >= SAMPLES) {
        buffer.clear();
        ALC11.alcCaptureSamples(device, buffer, SAMPLES);
        // If chunk is shorter than 3200 bytes, the rest of the captured samples are dropped.
        int n = Math.min(chunk.length, SAMPLES * 2);
        buffer.get(chunk, 0, n);
        return n;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller.
        Thread.currentThread().interrupt();
        return -1;
      }
    }
    return -1;
  }

  @Override
  public boolean running() {
    return running;
  }

  @Override
  public void stop() {
    running = false;
  }

  @Override
  public void release() {
    ALC11.alcCaptureStop(device);
    ALC11.alcCaptureCloseDevice(device);
  }
}
