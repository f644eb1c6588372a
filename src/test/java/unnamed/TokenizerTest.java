/*
 * Checks that Tokenizer on a leading newline yields an empty first token and keeps spaces inside
 * tokens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class TokenizerTest {

    @Test
    public void aLeadingDelimiterGivesOneEmptyTokenAndTheRestStayWhole() {
        assertEquals("[, Dinner, at eight]", Collections.list(new Tokenizer("\nDinner\nat eight", '\n')).toString());
    }
}
