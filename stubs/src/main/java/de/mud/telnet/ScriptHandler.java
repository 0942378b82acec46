/*
 * Stand-in for the telnet library's script handler (the library is served by no registry): it watches the bytes that
 * a telnet session reads for one armed text, across reads, and tells when that text has been seen.
 */
package de.mud.telnet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ScriptHandler
{
    private byte[] pattern;

    private int matched;

    /**
     * Arms the text to watch for and forgets what was seen before.
     */
    public void setup(String match)
    {
        pattern = match == null || match.isEmpty() ? null : match.getBytes(StandardCharsets.UTF_8);

        matched = 0;
    }

    /**
     * Scans buf[0..len); true when the armed text ends within it (a text split over several reads counts). The state
     * starts over after a match.
     */
    public boolean match(byte[] buf, int len)
    {
        if (pattern == null || buf == null)
        {
            return false;
        }

        boolean found = false;

        for (int index = 0; index < len; index++)
        {
            matched = advance(matched, buf[index]);

            if (matched == pattern.length)
            {
                found = true;

                matched = 0;
            }
        }

        return found;
    }

    // the longest prefix of the pattern that ends the seen text once this byte is added
    private int advance(int state, byte value)
    {
        for (int length = state + 1; length > 0; length--)
        {
            if (pattern[length - 1] == value && Arrays.equals(pattern, 0, length - 1, pattern, state - length + 1, state))
            {
                return length;
            }
        }

        return 0;
    }
}
