// Stand-in for ML Kit's on-device language identifier (its model can't be had here): a small heuristic that
// knows Spanish and English. Spanish marks (ñ, ¿, ¡, accented vowels) and common Spanish words count for "es",
// common English words for "en"; the language with more evidence wins, and a tie or no evidence gives "und".
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LanguageIdentifier {
    public static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final Set<String> SPANISH = new HashSet<>(Arrays.asList("el", "la", "los", "las", "de", "del",
            "que", "y", "en", "un", "una", "es", "por", "para", "con", "hola", "gracias", "como", "pero", "muy",
            "bien", "yo", "tu", "mi", "se", "al", "esta", "estoy", "buenos", "buenas", "dias", "noches", "adios",
            "si", "donde", "cuando", "quien", "porque", "tambien", "nada", "todo", "amigo", "amiga", "gusta"));
    private static final Set<String> ENGLISH = new HashSet<>(Arrays.asList("the", "and", "is", "are", "you", "i",
            "to", "of", "in", "it", "that", "hello", "hi", "thanks", "thank", "what", "how", "this", "with", "for",
            "not", "my", "your", "good", "have", "do", "was", "be", "we", "they", "where", "when", "who", "why",
            "yes", "friend", "like", "love", "morning", "night", "bye"));

    LanguageIdentifier() {
    }

    public Task<String> identifyLanguage(String text) {
        return Tasks.forResult(identify(text == null ? "" : text));
    }

    private static String identify(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        int spanish = 0;
        int english = 0;
        for (int i = 0; i < lower.length(); i++) {
            if ("ñ¿¡áéíóúü".indexOf(lower.charAt(i)) >= 0) {
                spanish++;
            }
        }
        String plain = lower.replace('á', 'a').replace('é', 'e').replace('í', 'i').replace('ó', 'o')
                .replace('ú', 'u');
        for (String word : plain.split("[^\\p{L}']+")) {
            if (SPANISH.contains(word)) {
                spanish++;
            } else if (ENGLISH.contains(word)) {
                english++;
            }
        }
        if (spanish > english) {
            return "es";
        }
        if (english > spanish) {
            return "en";
        }
        return UNDETERMINED_LANGUAGE_TAG;
    }
}
