/*
 * Checks the pure rules in AppUtils: how durations are formatted, how language codes map to list
 * positions and back, which names are valid, and how YouTube ids are pulled from links.
 */
package app.zenteno.com.chatmurcianys.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.zenteno.com.chatmurcianys.AppTestBase;

/** The formats and rules the chats, the language list and the profile screens rest on. */
public class AppUtilsRulesTest extends AppTestBase {

    @Test
    public void durationsShowMinutesAndSecondsPastAnHour() {
        // 999 ms is under a second and shows 00:00; 65,000 ms is 1 min 5 s.
        assertEquals("00:00", AppUtils.formatDuration(999));
        assertEquals("01:05", AppUtils.formatDuration(65_000));
        // 4,500,000 ms is 75 minutes; the minutes field keeps counting past an hour instead of
        // adding an hours part.
        assertEquals("75:00", AppUtils.formatDuration(4_500_000));
        // A negative duration is shown as zero.
        assertEquals("00:00", AppUtils.formatDuration(-5_000));
    }

    @Test
    public void languageCodesMapToTheOfferedListAndBack() {
        int spanish = AppUtils.getLanguageIndex("es");
        assertTrue(spanish >= 0);
        assertEquals("es", AppUtils.getLanguageCode(spanish));
        // The codes he and iw resolve to the same language entry.
        assertEquals(AppUtils.getLanguageIndex("he"), AppUtils.getLanguageIndex("iw"));
        assertEquals(-1, AppUtils.getLanguageIndex("xx"));
        // An unknown code gives index -1, and index -1 maps back to en.
        assertEquals("en", AppUtils.getLanguageCode(-1));
        assertEquals(context.getResources().getStringArray(app.zenteno.com.chatmurcianys.R.array.languages)[spanish],
                AppUtils.getLanguageName(context, spanish));
    }

    @Test
    public void namesMustEndInTwoLatinLetters() {
        assertTrue(AppUtils.isValidName("Ana Maria"));
        // Fails because it ends in a digit; "A" fails because it has only one letter.
        assertFalse(AppUtils.isValidName("Ana 1"));
        assertFalse(AppUtils.isValidName("A"));
    }

    @Test
    public void youtubeIdsAreFoundInEveryLinkShape() {
        assertEquals("dQw4w9WgXcQ", AppUtils.extractYoutubeId("https://youtu.be/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", AppUtils.extractYoutubeId("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3"));
        assertEquals("dQw4w9WgXcQ", AppUtils.extractYoutubeId("https://www.youtube.com/shorts/dQw4w9WgXcQ"));
        // A link that is not from YouTube yields an empty string, not null.
        assertEquals("", AppUtils.extractYoutubeId("https://example.com/video"));
    }
}
