/*
 * Parses the R.java that aapt generated under target/generated-r with regular expressions, and by
 * reflection compares each id with the static field of the same name on the compiled R class.
 */
package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ResourceIdsTest {

    /** Every id aapt gave the resources written is the one the committed R.java holds. */
    @Test
    public void aaptGivesEachResourceTheIdOfTheCommittedR() throws Exception {
        String generated = new String(Files.readAllBytes(Paths.get("target/generated-r/com/pridavan/flyklysmartwheel/R.java")));
        // Group 1 is the resource type; group 2 is the class body up to its first closing brace.
        Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(generated);
        int checked = 0;
        while (type.find()) {
            // styleable holds int arrays, whose braces would cut that body short.
            if (type.group(1).equals("styleable")) {
                continue;
            }
            Matcher id = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
            while (id.find()) {
                Class<?> committed = Class.forName("com.pridavan.flyklysmartwheel.R$" + type.group(1));
                assertEquals(type.group(1) + "." + id.group(1), Integer.decode(id.group(2)).intValue(),
                        committed.getField(id.group(1)).getInt(null));
                checked++;
            }
        }
        // Keeps the test from passing when the patterns match nothing.
        assertTrue(checked > 200);
    }
}
