/*
 * Shows the capture devices as pages of six buttons, with an empty-string entry first that stands
 * for the default device. Picking a button saves the choice to Config, passes it to the onPick
 * callback and rebuilds the widgets so that the » « marker moves. Each init, including every
 * rebuild, calls startTest, which opens a capture unless a challenge is running. Each frame, the
 * render pass reads Microphone.level and deadSilent to draw a status line and a level meter.
 * removed stops the capture if one is running.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Screen for choosing which microphone to use and testing it with a level meter.
 */
public class MicrophoneScreen extends Screen {
  private static final int PER_PAGE = 6;

  private final Screen previous;
  private final Consumer<String> onPick;

  private final List<String> devices = new ArrayList<>();
  /**
   * Never null: a null current becomes "", the same key as the default entry.
   */
  private String chosen;

  private int page;
  private boolean testing;
  private boolean testFailed;

  public MicrophoneScreen(Screen previous, String current, Consumer<String> onPick) {
    super(Component.translatable("sayitenglish.mic.title"));
    this.previous = previous;
    this.onPick = onPick;
    this.chosen = current == null ? "" : current;
  }

  @Override
  protected void init() {
    devices.clear();
    devices.add("");
    devices.addAll(Microphone.devices());

    // Ceiling division. For example, the default entry plus seven devices makes 8 entries, and (8
    // + 5) / 6 gives 2 pages.
    int pages = Math.max(1, (devices.size() + PER_PAGE - 1) / PER_PAGE);
    // Pulls the page back in range if the device list shrank since the last build, for example
    // from page 2 to page 1 when only two pages remain.
    page = Math.min(page, pages - 1);

    int x = width / 2 - 150;
    int y = height / 2 - 78;

    for (int i = 0; i < PER_PAGE; i++) {
      int idx = page * PER_PAGE + i;
      if (idx >= devices.size()) break;
      String d = devices.get(idx);
      addRenderableWidget(Button.builder(label(d), b -> pick(d))
          .bounds(x, y + i * 22, 300, 20).build());
    }

    // The row sits 30 px below the six slots, whether or not they are filled, which leaves room
    // for the status line and meter drawn at +6.
    int by = y + PER_PAGE * 22 + 30;
    if (pages > 1) {
      Button prev = Button.builder(Component.literal("<"), b -> {
        page--;
        rebuildWidgets();
      }).bounds(x, by, 40, 20).build();
      prev.active = page > 0;
      addRenderableWidget(prev);

      Button next = Button.builder(Component.literal(">"), b -> {
        page++;
        rebuildWidgets();
      }).bounds(x + 260, by, 40, 20).build();
      next.active = page < pages - 1;
      addRenderableWidget(next);
    }

    addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
        .bounds(x + 75, by, 150, 20).build());

    startTest();
  }

  /**
   * The empty key shows the translated default name. A name over 40 characters is cut to 39 plus
   * an ellipsis, and the chosen device is wrapped in » «.
   */
  private Component label(String device) {
    String name = device.isEmpty()
        ? I18n.get("sayitenglish.settings.mic.default")
        : device;
    if (name.length() > 40) name = name.substring(0, 39) + "…";
    return Component.literal(device.equals(chosen) ? "» " + name + " «" : name);
  }

  private void pick(String device) {
    chosen = device;
    Config c = Config.get();
    c.microphone = device;
    Config.save(c);
    onPick.accept(device);
    rebuildWidgets();
  }

  private void startTest() {
    // Do not grab the microphone away from a challenge in progress.
    if (ChallengeSession.current != null) return;
    // The sample callback discards the audio. The meter in the render pass reads Microphone.level
    // instead.
    testing = Microphone.start(chosen, (pcm, n) -> {
    });
    testFailed = !testing;
  }

  @Override
  public void removed() {
    if (testing) {
      Microphone.stop();
      testing = false;
    }
    super.removed();
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void onClose() {
    // Done and Escape both return to the screen this one was opened from.
    ClientCompat.openScreen(minecraft, previous);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(g, mouseX, mouseY, partialTick);
    int cx = width / 2;
    int x = cx - 150;
    int y = height / 2 - 78;

    ClientCompat.centered(g, font, title.getString(), cx, y - 30, 0xFFFFC94A);
    ClientCompat.centered(g, font, I18n.get("sayitenglish.mic.hint"), cx, y - 16, 0xFF9A9AAA);

    int my = y + PER_PAGE * 22 + 6;

    // A running challenge takes precedence over a failed test, and a failed test over the prompt
    // to speak.
    String status = ChallengeSession.current != null
        ? I18n.get("sayitenglish.mic.busy")
        : testFailed ? I18n.get("sayitenglish.mic.failed") : I18n.get("sayitenglish.mic.speak");
    boolean silent = testing && Microphone.deadSilent;
    ClientCompat.text(g, font, status, x, my, testFailed ? 0xFFFF5A5A : 0xFFB8B8C8);
    if (silent) {
      ClientCompat.centered(g, font, I18n.get(Microphone.silentKey()), cx, my + 14, 0xFFFF5A5A);
    }

    // Level meter: shows whether the selected microphone is picking up sound.
    int bx = x + 130;
    ClientCompat.fill(g, bx, my + 1, x + 300, my + 8, 0xFF2C2E3E);
    float level = testing ? Microphone.level : 0;
    // The track is 170 px wide, from x+130 to x+300, and the level is scaled by 2.5 and capped at
    // 1. A level of 0.2 gives 0.5, so 85 px; any level of 0.4 or more fills the track.
    int w = (int) ((x + 300 - bx) * Math.min(1f, level * 2.5f));
    ClientCompat.fill(g, bx, my + 1, bx + w, my + 8,
        level > 0.04f ? 0xFF5BE37D : 0xFF6A6A7A);
  }
}
