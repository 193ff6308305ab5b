package com.obbevio.sayitenglish;

import java.util.List;
import java.util.Map;

/** The language table: one record per language, with dialect options next door. */
public final class Languages {
    private Languages() {}

    /** code = the language code; mcFiles = the game's language files, the last of which
     *  mc() returns. selfName is the language's name in itself. */
    public record Lang(String code, List<String> mcFiles, String selfName,
                       String voskModel, String whisperModel) {
        /**
         * The comparison is exact and case-sensitive.
         */
        public boolean english() { return code.equals("en"); }

        /** Knows any offline way of listening (Vosk model or whisper model). */
        public boolean offline() {
            // An empty string marks "no model", so both fields must be non-null.
            return !voskModel.isEmpty() || !whisperModel.isEmpty();
        }

        public String mc() {
            // mcFiles must hold at least one entry, or get(-1) throws.
            return mcFiles.get(mcFiles.size() - 1);
        }
    }

    private static Lang vosk(String code, String mc, String selfName, String model) {
        // Vosk languages have exactly one game file and no whisper model.
        return new Lang(code, List.of(mc), selfName, model, "");
    }

    /**
     * English must stay first, because of() falls back to ALL.get(0) for unknown codes.
     */
    public static final List<Lang> ALL = List.of(
            // code, game file, name in itself, offline model
            vosk("en", "en_us", "English", "vosk-model-small-en-us-0.15"),
            vosk("de", "de_de", "Deutsch", "vosk-model-small-de-0.15"),
            vosk("es", "es_es", "Español", "vosk-model-small-es-0.42"),
            vosk("fr", "fr_fr", "Français", "vosk-model-small-fr-0.22"),
            vosk("it", "it_it", "Italiano", "vosk-model-small-it-0.22"),
            vosk("pt", "pt_br", "Português", "vosk-model-small-pt-0.3"),
            vosk("ru", "ru_ru", "Русский", "vosk-model-small-ru-0.22"),
            vosk("tr", "tr_tr", "Türkçe", "vosk-model-small-tr-0.3"),
            // One Vosk model covers both Chinese packs.
            vosk("zh", "zh_cn", "中文", "vosk-model-small-cn-0.22"),
            vosk("zh-TW", "zh_tw", "繁體中文", "vosk-model-small-cn-0.22"),
            vosk("ja", "ja_jp", "日本語", "vosk-model-small-ja-0.22"),
            vosk("ko", "ko_kr", "한국어", "vosk-model-small-ko-0.22"),
            vosk("pl", "pl_pl", "Polski", "vosk-model-small-pl-0.22"),
            vosk("uk", "uk_ua", "Українська", "vosk-model-small-uk-v3-nano"),
            // Languages without a Vosk model list a Whisper model instead.
            new Lang("no", List.of("no_no"), "Norsk", "",
                    "https://huggingface.co/NbAiLab/nb-whisper-base/resolve/main/ggml-model-q5_0.bin"),
            new Lang("hu", List.of("hu_hu"), "Magyar", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            new Lang("sv", List.of("sv_se"), "Svenska", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            new Lang("fi", List.of("fi_fi"), "Suomi", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            vosk("nl", "nl_nl", "Nederlands", "vosk-model-small-nl-0.22"),
            new Lang("da", List.of("da_dk"), "Dansk", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            new Lang("el", List.of("el_gr"), "Ελληνικά", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            new Lang("fil", List.of("fil_ph"), "Filipino", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            new Lang("ar", List.of("ar_sa"), "العربية", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            // Cantonese files live in zh_hk.
            new Lang("yue", List.of("zh_hk"), "粵語", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"),
            vosk("cs", "cs_cz", "Čeština", "vosk-model-small-cs-0.4-rhasspy"),
            vosk("vi", "vi_vn", "Tiếng Việt", "vosk-model-small-vn-0.4"),
            vosk("ca", "ca_es", "Català", "vosk-model-small-ca-0.4"),
            vosk("eo", "eo_uy", "Esperanto", "vosk-model-small-eo-0.42"),
            vosk("hi", "hi_in", "हिन्दी", "vosk-model-small-hi-0.22"),
            vosk("kk", "kk_kz", "Қазақша", "vosk-model-small-kz-0.42"),
            vosk("uz", "uz_uz", "O\u02bbzbekcha", "vosk-model-small-uz-0.22"),
            new Lang("et", List.of("et_ee"), "Eesti", "",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"));

    /** Regional variants under one language code, as game language files. */
    public static final Map<String, List<String>> DIALECTS = Map.of(
            "es", List.of("es_es", "es_mx"),
            "fr", List.of("fr_fr", "fr_ca"),
            "pt", List.of("pt_br", "pt_pt"));

    /** The player-facing name of a dialect file. */
    public static String dialectName(String mcFile) {
        // Files not listed here are shown by their raw file name.
        return switch (mcFile) {
            case "es_es" -> "España";
            case "es_mx" -> "Latinoamérica";
            case "fr_fr" -> "France";
            case "fr_ca" -> "Québec";
            case "pt_br" -> "Brasil";
            case "pt_pt" -> "Portugal";
            default -> mcFile;
        };
    }

    /** The Lang for a code, or the first entry (English) when unknown. */
    public static Lang of(String code) {
        // Matching is exact. "zh-tw" does not match "zh-TW" and yields English.
        for (Lang l : ALL) if (l.code().equals(code)) return l;
        return ALL.get(0);
    }

    /** True for the Chinese languages, Cantonese included. */
    public static boolean chinese(String code) {
        // yue counts as Chinese even though its game files are zh_hk.
        return "zh".equals(code) || "zh-TW".equals(code) || "yue".equals(code);
    }

    /** True if code names a known language. */
    public static boolean known(String code) {
        // Unlike of(), there is no fallback, so this tells an unknown code apart from a real "en".
        return ALL.stream().anyMatch(l -> l.code().equals(code));
    }
}
