/*
 * Checks the client-side rules directly, with no scripted session: answer scoring, romanized
 * readings per language, Korean particle choice, and where the HUD panel and teacher are placed. A
 * game host is started once before all tests so that Minecraft.getInstance() and the language
 * resources exist. The tests change the global Config and the selected language in place, so
 * readingsPerScript ends with readings on and en_us selected again.
 */
package com.obbevio.sayitenglish.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Scorer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.Main;

/** The rules the client jobs rest on: grading, readings, particles and the panel's geometry. */
class ClientRulesTest {

    @BeforeAll
    static void loadGame(@TempDir Path dir) {
        // Readings come from the game's resources: the host is started once and left.
        Main.run(new String[] {"--gameDir", dir.toString()},
                new ByteArrayInputStream("quit\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void gradesTypedAnswers() {
        // Letter case and trailing punctuation are ignored, so 'brot!' is a full match.
        assertEquals(100, Scorer.score("brot!", "Brot", false));
        // One changed letter in a four-letter word must score exactly 75.
        assertEquals(75, Scorer.score("Brod", "Brot", false));
        // An empty answer scores nothing, not a negative value.
        assertEquals(0, Scorer.score("", "Brot", false));
        // English: a leading article and accents count for nothing.
        assertEquals(100, Scorer.score("the stone", "Stone", true));
        // The third argument switches on the English leniency; the next line shows that without it
        // the missing accent costs points.
        assertEquals(100, Scorer.score("cafe", "café", true));
        assertTrue(Scorer.score("cafe", "café", false) < 100);
        // Romanized answers are graded against the plain reading.
        assertEquals("pan", Romanizer.plain("パン", "ja"));
        assertEquals("mianbao", Romanizer.plain("面包", "zh").replace(" ", ""));
        // The ü of the plain reading is written v, so 绿 comes out as lv.
        assertEquals("lv", Romanizer.plain("绿", "zh"));
        // Kana typed for kanji, and pinyin with tone numbers.
        assertEquals(Japanese.katakana("いし"), Japanese.katakana("イシ"));
        assertEquals("パン", Japanese.katakana("ぱん"));
        // Each syllable carries its tone number, so a wrong tone on the second syllable alone must
        // lower the score below 100.
        assertEquals("mian4 bao1", Romanizer.tones("面包"));
        assertTrue(Scorer.score("mian4 bao4", Romanizer.tones("面包"), false) < 100);
    }

    @Test
    void readingsPerScript() {
        // Config.get() is shared by all tests, so this toggling is visible to every test until it
        // is reset.
        Config.get().readings = true;
        assertEquals("miànbāo", Romanizer.of("面包", "zh").replace(" ", ""));
        // For zh-TW the reading is Zhuyin, where the first tone of bao has no mark.
        assertEquals("ㄇㄧㄢˋㄅㄠ", Romanizer.of("面包", "zh-TW").replace(" ", ""));
        assertTrue(Romanizer.of("빵", "ko").contains("ppang"), Romanizer.of("빵", "ko"));
        // Either common spelling of Х is accepted, kh or h.
        assertTrue(Romanizer.of("Хлеб", "ru").toLowerCase().startsWith("khleb") || Romanizer.of("Хлеб", "ru").toLowerCase().startsWith("hleb"),
                Romanizer.of("Хлеб", "ru"));
        // Japanese shows the kana reading and its romaji, joined by ' · '.
        assertEquals("いし · ishi", Romanizer.of("石", "ja"));
        Config.get().readings = false;
        // With readings off, Chinese gets no reading at all (null).
        assertEquals(null, Romanizer.of("面包", "zh"));
        // Japanese keeps its reading with readings off.
        assertEquals("pan", Romanizer.of("パン", "ja"));
        Config.get().readings = true;
        // A Filipino player has no own-letter table for English: the IPA, not the Finnish letters.
        Minecraft.getInstance().getLanguageManager().setSelected("fil_ph");
        assertEquals("/brɛd/", Romanizer.of("Bread", "en"));
        // Puts the language back, because the host started in @BeforeAll is shared with the other
        // tests.
        Minecraft.getInstance().getLanguageManager().setSelected("en_us");
    }

    @Test
    void koreanParticlesFollowTheLastSound() {
        // In 'X(A)B' the form in brackets is used after a final consonant and the other after a
        // vowel: 돌 ends in a consonant and takes 을, 사과 ends in a vowel and takes 를.
        assertEquals("돌을 봐", KoreanParticles.resolve("돌(을)를 봐"));
        assertEquals("사과를 봐", KoreanParticles.resolve("사과(을)를 봐"));
        // A final ㄹ counts like a vowel for (으)로, so 길 takes 로, while 집 takes 으로.
        assertEquals("길로", KoreanParticles.resolve("길(으)로"));
        assertEquals("집으로", KoreanParticles.resolve("집(으)로"));
        // After a vowel, 이에요 becomes 예요, not 에요.
        assertEquals("소예요", KoreanParticles.resolve("소(이)에요"));
        // A name in Latin letters takes the vowel form 가 here.
        assertEquals("Steve가", KoreanParticles.resolve("Steve(이)가"));
    }

    @Test
    void panelAndTeacherGeometry() {
        Config c = new Config();
        c.teacher = true;
        c.hudPosition = "top_left";
        // A top_left panel sits 8 pixels in from both edges.
        assertArrayEquals(new int[] {8, 8}, HudLayout.panel(c, 640, 360, 210, 52));
        // The teacher goes 6 pixels right of the 210-wide panel, at 8 + 210 + 6 = 224, and 2
        // pixels lower than the panel.
        assertArrayEquals(new int[] {8 + 210 + 6, 10}, HudLayout.teacher(c, 640, 360, 8, 8, 210));
        // No room on the right: the teacher sits left of the panel, which moves over for it.
        c.hudPosition = "top_right";
        int[] p = HudLayout.panel(c, 640, 360, 210, 52);
        assertArrayEquals(new int[] {640 - 210 - 8, 8}, p);
        // On the left, the teacher is placed 30 pixels before the panel: 422 - 30 = 392.
        assertArrayEquals(new int[] {p[0] - 30, 10}, HudLayout.teacher(c, 640, 360, p[0], p[1], 210));
        c.hudPosition = "top_left";
        // A 249-wide screen leaves no room for the teacher right of a top_left panel, so the panel
        // starts at 34 instead of 8.
        assertArrayEquals(new int[] {34, 8}, HudLayout.panel(c, 249, 360, 210, 52));
        // Custom: fractions of the free room, clamped on screen.
        c.hudPosition = "custom";
        c.hudX = 0.5f;
        c.hudY = 1f;
        // Free room is 640 - 210 = 430 across and 360 - 52 = 308 down, so x = 0.5 × 430 = 215 and
        // y = 1 × 308 = 308.
        assertArrayEquals(new int[] {215, 308}, HudLayout.panel(c, 640, 360, 210, 52));
        c.teacherFree = true;
        c.teacherX = 1f;
        c.teacherY = 0f;
        // With teacherFree the panel position passed in (0, 0) is ignored: x = 1 puts the teacher
        // at the far right, 614, and y = 0 puts it at the top, 2.
        assertArrayEquals(new int[] {2 + 612, 2}, HudLayout.teacher(c, 640, 360, 0, 0, 210));
    }
}
