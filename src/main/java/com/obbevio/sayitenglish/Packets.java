/*
 * Defines the custom payloads sent over the network as records, each with a static TYPE that pairs
 * a named payload id with a codec built from the record's own write and static read. A packet's
 * bytes are only its fields, with no tags of their own, so read must take fields in exactly the
 * order and with the same string caps that write uses, or every later field is misparsed. Each
 * record's type() returns TYPE's id, which is how an instance is matched back to its codec. Lists
 * go as a VarInt count followed by the entries.
 */
package com.obbevio.sayitenglish;

import com.obbevio.sayitenglish.platform.ModPacket;
import com.obbevio.sayitenglish.platform.ModPacketType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The shared network protocol — plain records, identical on both ends.
 */
public final class Packets {
    private Packets() {
    }

    /**
     * Builds a packet type: the name goes through SayIt.id to form the payload id, and the writer
     * and reader are adapted into a StreamCodec over FriendlyByteBuf, so each record only supplies
     * how to write itself and how to read one back.
     */
    static <T extends ModPacket> ModPacketType<T> type(
            String name, BiConsumer<FriendlyByteBuf, T> w,
            Function<FriendlyByteBuf, T> r) {
        return new ModPacketType<>(
                new CustomPacketPayload.Type<>(SayIt.id(name)),
                StreamCodec.of((b, p) -> w.accept(b, p), r::apply));
    }

    public static final int FEATURES_ID = -2026;
    public static final int PASS_SCORE_ID = -2027;
    public static final int UNLOCK_ID = -2028;
    public static final int EXAM_ID = -2029;
    public static final int SERVER_132_ID = -2030;

    public static final int EXAM = 2;

    /** A word to say within the given seconds. */
    public record Challenge(int id, String kind, String subject, String arg, int seconds, int passScore)
            implements ModPacket {
        /**
         * The writer delegates to the instance method and the reader to the static factory below;
         * every record's TYPE follows this pattern.
         */
        public static final ModPacketType<Challenge> TYPE =
                Packets.type("challenge", (b, p) -> p.write(b), Challenge::read);

        /**
         * Fields go out in declaration order, numbers as VarInts and the three strings without an
         * explicit cap.
         */
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(id);
            b.writeUtf(kind);
            b.writeUtf(subject);
            b.writeUtf(arg);
            b.writeVarInt(seconds);
            b.writeVarInt(passScore);
        }

        static Challenge read(FriendlyByteBuf b) {
            // Java evaluates the arguments left to right, so each read lands in the constructor
            // parameter matching its wire position; uncapped readUtf accepts up to the buffer's
            // default maximum length.
            return new Challenge(b.readVarInt(), b.readUtf(), b.readUtf(), b.readUtf(), b.readVarInt(), b.readVarInt());
        }

        /**
         * Hands back the id held by TYPE, letting the platform pick the codec that serialises this
         * record.
         */
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** The verdict on a {@link Challenge}. */
    public record Result(int id, int score, String heard) implements ModPacket {
        public static final ModPacketType<Result> TYPE =
                Packets.type("result", (b, p) -> p.write(b), Result::read);

        public void write(FriendlyByteBuf b) {
            b.writeVarInt(id);
            b.writeVarInt(score);
            // The 256-character cap is used on both sides: the buffer refuses to encode a longer
            // heard string, and the reader refuses to decode one.
            b.writeUtf(heard, 256);
        }

        static Result read(FriendlyByteBuf b) {
            return new Result(b.readVarInt(), b.readVarInt(), b.readUtf(256));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    public record Practice(int mode, String word) implements ModPacket {
        public static final ModPacketType<Practice> TYPE =
                Packets.type("practice", (b, p) -> p.write(b), Practice::read);

        /**
         * mode goes first as a VarInt, then the uncapped word string.
         */
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(mode);
            b.writeUtf(word);
        }

        static Practice read(FriendlyByteBuf b) {
            return new Practice(b.readVarInt(), b.readUtf());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /**
     * Its single VarInt is written and read back unchanged; nothing in this codec inspects the
     * value.
     */
    public record AskLanguage(int unused) implements ModPacket {
        public static final ModPacketType<AskLanguage> TYPE =
                Packets.type("ask_language", (b, p) -> p.write(b), AskLanguage::read);

        public void write(FriendlyByteBuf b) {
            b.writeVarInt(unused);
        }

        static AskLanguage read(FriendlyByteBuf b) {
            return new AskLanguage(b.readVarInt());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** The language choice. */
    public record ChooseLanguage(String code) implements ModPacket {
        public static final ModPacketType<ChooseLanguage> TYPE =
                Packets.type("choose_language", (b, p) -> p.write(b), ChooseLanguage::read);

        public void write(FriendlyByteBuf b) {
            // The language code is capped at 16 characters on write and read alike.
            b.writeUtf(code, 16);
        }

        static ChooseLanguage read(FriendlyByteBuf b) {
            return new ChooseLanguage(b.readUtf(16));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    public record SetPenalty(String penalty, boolean rewards, int strikes) implements ModPacket {
        public static final ModPacketType<SetPenalty> TYPE =
                Packets.type("set_penalty", (b, p) -> p.write(b), SetPenalty::read);

        public void write(FriendlyByteBuf b) {
            // Order is string, boolean, VarInt; read consumes them in the same sequence with the
            // same 16-character cap.
            b.writeUtf(penalty, 16);
            b.writeBoolean(rewards);
            b.writeVarInt(strikes);
        }

        static SetPenalty read(FriendlyByteBuf b) {
            return new SetPenalty(b.readUtf(16), b.readBoolean(), b.readVarInt());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    public record SetRules(
            int wordSeconds, String extraPenalty, String repeat, int lookChance,
            boolean reviews, boolean trades, boolean creatureLock) implements ModPacket {
        public static final ModPacketType<SetRules> TYPE =
                Packets.type("set_rules", (b, p) -> p.write(b), SetRules::read);

        /**
         * Seven fields in a fixed order: a VarInt, two 16-capped strings, a VarInt, then three
         * booleans; read below mirrors it field for field.
         */
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(wordSeconds);
            b.writeUtf(extraPenalty, 16);
            b.writeUtf(repeat, 16);
            b.writeVarInt(lookChance);
            b.writeBoolean(reviews);
            b.writeBoolean(trades);
            b.writeBoolean(creatureLock);
        }

        static SetRules read(FriendlyByteBuf b) {
            return new SetRules(b.readVarInt(), b.readUtf(16), b.readUtf(16), b.readVarInt(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** A load or store of the saved progress file. */
    public record ProgressRequest(boolean load, byte[] data) implements ModPacket {
        public static final ModPacketType<ProgressRequest> TYPE =
                Packets.type("progress_request", (b, p) -> p.write(b), ProgressRequest::read);

        public void write(FriendlyByteBuf b) {
            b.writeBoolean(load);
            b.writeByteArray(data);
        }

        static ProgressRequest read(FriendlyByteBuf b) {
            // The receiver accepts at most 40,000 bytes of data, so a request's blob must stay
            // within that to decode.
            return new ProgressRequest(b.readBoolean(), b.readByteArray(40_000));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** The progress blob plus a status code. */
    public record ProgressReply(int status, byte[] data) implements ModPacket {
        public static final ModPacketType<ProgressReply> TYPE =
                Packets.type("progress_reply", (b, p) -> p.write(b), ProgressReply::read);

        public void write(FriendlyByteBuf b) {
            b.writeVarInt(status);
            b.writeByteArray(data);
        }

        static ProgressReply read(FriendlyByteBuf b) {
            // Replies allow up to 1,000,000 bytes, far above the request limit, so a reply blob
            // can be much larger than anything a request may carry.
            return new ProgressReply(b.readVarInt(), b.readByteArray(1_000_000));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    public record SetPause(boolean paused) implements ModPacket {
        public static final ModPacketType<SetPause> TYPE =
                Packets.type("set_pause", (b, p) -> p.write(b), SetPause::read);

        public void write(FriendlyByteBuf b) {
            b.writeBoolean(paused);
        }

        static SetPause read(FriendlyByteBuf b) {
            return new SetPause(b.readBoolean());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** The player's words with their review state, counters, mobs and three goals. */
    public record Sync(
            String language,
            List<String> words, List<Integer> scores, List<Long> due, List<Integer> steps,
            int sentences, int lost, int streak, int level,
            List<String> mobs, List<Integer> goals) implements ModPacket {
        public static final ModPacketType<Sync> TYPE =
                Packets.type("sync", (b, p) -> p.write(b), Sync::read);

        /**
         * Precondition: scores, due and steps each hold at least words.size() entries, since they
         * are indexed alongside words; each word becomes one group of string, VarInt, long and
         * VarInt.
         */
        public void write(FriendlyByteBuf b) {
            b.writeUtf(language);
            b.writeVarInt(words.size());
            for (int i = 0; i < words.size(); i++) {
                b.writeUtf(words.get(i));
                b.writeVarInt(scores.get(i));
                // due goes as a fixed 8-byte long rather than a VarInt.
                b.writeLong(due.get(i));
                b.writeVarInt(steps.get(i));
            }
            // The four counters follow the word groups, and read takes them back in the same
            // order.
            b.writeVarInt(sentences);
            b.writeVarInt(lost);
            b.writeVarInt(streak);
            b.writeVarInt(level);
            // Mobs go as a count then strings; after them exactly three goals are written, so
            // goals needs at least three entries and any beyond the third are not sent.
            b.writeVarInt(mobs.size());
            for (String m : mobs)
                b.writeUtf(m);
            // Goals are shifted by one so that -1 goes over the wire as a VarInt of 0.
            for (int g = 0; g < 3; g++)
                b.writeVarInt(goals.get(g) + 1);
        }

        static Sync read(FriendlyByteBuf b) {
            String language = b.readUtf();
            int n = b.readVarInt();
            // n comes straight from the wire and may be huge or negative, so only the bounded
            // capacity sizes the four lists; the loop still runs n times, and a buffer that runs
            // short makes a read fail.
            int cap = capacity(n, b);
            List<String> w = new ArrayList<>(cap);
            List<Integer> s = new ArrayList<>(cap);
            List<Long> d = new ArrayList<>(cap);
            List<Integer> st = new ArrayList<>(cap);
            for (int i = 0; i < n; i++) {
                w.add(b.readUtf());
                s.add(b.readVarInt());
                d.add(b.readLong());
                st.add(b.readVarInt());
            }
            int sentences = b.readVarInt();
            int lost = b.readVarInt();
            int streak = b.readVarInt();
            int level = b.readVarInt();
            int m = b.readVarInt();
            // Mobs use the same bound for their preallocation.
            List<String> mobs = new ArrayList<>(capacity(m, b));
            for (int i = 0; i < m; i++)
                mobs.add(b.readUtf());
            // Reverses the write-side shift: a wire 0 becomes goal -1 and a wire 6 becomes goal 5;
            // the three reads run left to right, matching the write order.
            List<Integer> goals = List.of(b.readVarInt() - 1, b.readVarInt() - 1, b.readVarInt() - 1);
            return new Sync(language, w, s, d, st, sentences, lost, streak, level, mobs, goals);
        }

        /** Every entry takes at least one byte, so the remaining bytes bound the count. */
        private static int capacity(int count, FriendlyByteBuf b) {
            // Example: a count of 1,000,000 with 200 bytes left gives 200, and a negative count
            // gives 0.
            return Math.max(0, Math.min(count, b.readableBytes()));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    public record Crown(String player) implements ModPacket {
        public static final ModPacketType<Crown> TYPE =
                Packets.type("crown", (b, p) -> p.write(b), Crown::read);

        public void write(FriendlyByteBuf b) {
            // The player string is capped at 64 characters on both sides.
            b.writeUtf(player, 64);
        }

        static Crown read(FriendlyByteBuf b) {
            return new Crown(b.readUtf(64));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** Wear or remove the crown, and the level it shows. */
    public record SetCrown(boolean wear, int level) implements ModPacket {
        public static final ModPacketType<SetCrown> TYPE =
                Packets.type("set_crown", (b, p) -> p.write(b), SetCrown::read);

        public void write(FriendlyByteBuf b) {
            b.writeBoolean(wear);
            b.writeVarInt(level);
        }

        /**
         * Reads wear, then level, in the order write sent them.
         */
        static SetCrown read(FriendlyByteBuf b) {
            return new SetCrown(b.readBoolean(), b.readVarInt());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** Cancels challenge {@code id}. */
    public record Cancel(int id) implements ModPacket {
        public static final ModPacketType<Cancel> TYPE =
                Packets.type("cancel", (b, p) -> p.write(b), Cancel::read);

        public void write(FriendlyByteBuf b) {
            b.writeVarInt(id);
        }

        static Cancel read(FriendlyByteBuf b) {
            return new Cancel(b.readVarInt());
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** Lines about other players; at most 64 are kept. */
    public record Others(List<String> entries) implements ModPacket {
        public static final ModPacketType<Others> TYPE =
                Packets.type("others", (b, p) -> p.write(b), Others::read);

        /**
         * Sends every entry, even past the 64th, each capped at 256 characters; the 64 limit
         * applies only when reading.
         */
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(entries.size());
            for (String e : entries) {
                b.writeUtf(e, 256);
            }
        }

        static Others read(FriendlyByteBuf b) {
            int n = b.readVarInt();
            // Presized to at most 64, the most entries ever kept.
            List<String> e = new ArrayList<>(Math.min(n, 64));
            // Every entry is read, so the packet ends where it should; those past 64 are dropped.
            for (int i = 0; i < n; i++) {
                String s = b.readUtf(256);
                if (i < 64) e.add(s);
            }
            return new Others(e);
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }

    /** The item wished for from a piglin. */
    public record Wish(int piglin, String item) implements ModPacket {
        public static final ModPacketType<Wish> TYPE =
                Packets.type("wish", (b, p) -> p.write(b), Wish::read);

        public void write(FriendlyByteBuf b) {
            b.writeVarInt(piglin);
            // The item string is capped at 128 characters, matched by read.
            b.writeUtf(item, 128);
        }

        static Wish read(FriendlyByteBuf b) {
            return new Wish(b.readVarInt(), b.readUtf(128));
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE.type();
        }
    }
}
