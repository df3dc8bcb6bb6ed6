/*
 * Runs the hashing helpers against independent expectations. Murmur3_32.hash must equal Guava's
 * murmur3_32_fixed over the UTF-8 bytes of each input. It must also equal it for a substring
 * selected by offset and count. SalesforceIdConverter.convert15to18 appends three characters to a
 * 15-character id and returns an 18-character id unchanged. It throws IllegalArgumentException for
 * any other length, as the 4-character case shows.
 */
package com.salesforce.android.service.common.utilities.hashing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.hash.Hashing;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HashingTest {

    @Test
    public void murmurMatchesTheReferenceOverUtf8() {
        // one, two, three and four byte characters, and tails of 1 to 3 bytes
        String[] inputs = {"", "a", "hello", "abcd", "ab\u00e9", "\u3042\u3044\u3046", "x\ud83d\ude00y", "chat-button-0001"};
        for (String s : inputs) {
            // Seed 42 is passed to both implementations, so any difference in the result comes
            // from the hashing itself.
            int expected = Hashing.murmur3_32_fixed(42).hashString(s, StandardCharsets.UTF_8).asInt();
            assertEquals(s, expected, Murmur3_32.hash(s, 42));
        }
        // The overload takes a start and a count. The expected value hashes "ell", three
        // characters from index 1, where an exclusive end index of 3 would have given only "el".
        assertEquals(Hashing.murmur3_32_fixed(7).hashString("ell", StandardCharsets.UTF_8).asInt(),
                Murmur3_32.hash("hello", 1, 3, 7));
    }

    @Test
    public void idConverterAddsTheCaseSuffixAndRejectsOtherLengths() {
        // The first 15 characters stay as they are and only the suffix is added. For example,
        // "AbcDe0000000000" gains "JAA".
        assertEquals("001000000000000AAA", SalesforceIdConverter.convert15to18("001000000000000"));
        assertEquals("AbcDe0000000000JAA", SalesforceIdConverter.convert15to18("AbcDe0000000000"));
        assertEquals("001000000000000XYZ", SalesforceIdConverter.convert15to18("001000000000000XYZ"));
        assertThrows(IllegalArgumentException.class, () -> SalesforceIdConverter.convert15to18("0010"));
    }
}
