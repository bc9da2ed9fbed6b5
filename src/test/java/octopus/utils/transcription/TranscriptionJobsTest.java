package octopus.utils.transcription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class TranscriptionJobsTest {

    static String tr(String s) {
        // getInst is called for every string, so all cases go through the engine's one shared
        // instance.
        return Transcription.TranscriptionEngine.RUSSIAN_TO_LATIN.getInst().transcribe(s);
    }

    @Test
    public void transcribesRussianAndBelarusianToLatin() {
        assertEquals("Zhenya Shhukina, Moskva!", tr("Женя Щукина, Москва!"));
        assertEquals("Ivan Uladzimir", tr("Іван Ўладзімір"));
        assertNull(tr(null));
    }

    @Test
    public void capitalsKeepTheirCase() {
        // In a digraph only the first letter stays capital: Ж gives Zh and Щ gives Shh.
        assertEquals("Yulya Yakov Yo Zh Kh Ch Sh Shh", tr("Юля Яков Ё Ж Х Ч Ш Щ"));
    }

    @Test
    public void signsAndTheLetterCFollowTheirRules() {
        // a hard sign stays only before another Cyrillic letter
        assertEquals("ob\"ekt ob tekst", tr("объект объ текстъ"));
        // The soft sign becomes an apostrophe, and Ы also gives Y'.
        assertEquals("mat' Y'", tr("мать Ы"));
        // c takes a z unless the next letter reads as i, e, y or j
        assertEquals("czapl' ci cep Czar' Cyu", tr("цапль ци цеп Царь Цю"));
    }
}
