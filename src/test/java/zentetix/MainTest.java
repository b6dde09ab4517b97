/*
 * Tests Main end to end and through its parts. One test writes a properties file, runs main under
 * a German locale, and reads the TeX that main writes next to the input. The regex helpers then
 * pull points and group bars out of that TeX. Other tests call rankGraph, getSegments, bi_sort and
 * setOptions directly to check bar rows, grouping, the pairing of names with ranks, and the
 * rejection of bad arguments.
 */
package zentetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Turns each match into its capture groups joined by single spaces, in the order the matches
     * appear in the text.
     */
    private static List<String> matches(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            StringBuilder groups = new StringBuilder(m.group(1));
            for (int g = 2; g <= m.groupCount(); g++) groups.append(' ').append(m.group(g));
            found.add(groups.toString());
        }
        return found;
    }

    /* The group bars as "x1 y x2"; the CD bar above the axis has a positive y and is left out. */
    private static List<String> bars(String tex) {
        return matches("\\(([\\d.]+),(-[\\d.]+)\\) -- \\( ([\\d.]+)", tex);
    }

    @Test
    public void chartIsAppendedToTexFile() throws Exception {
        File props = folder.newFile("ranks.properties");
        // The ranks are unsorted. With cd 1.0, Alpha 1.0 and Beta 1.6 (gap 0.6) form one group and
        // Gamma 3.2 and Delta 4.0 (gap 0.8) another, while Beta and Gamma (gap 1.6) stay apart.
        Files.writeString(props.toPath(), "names=Gamma,Alpha,Delta,Beta\nranks=3.2,1.0,4.0,1.6\ncd=1.0\nwidth=5\n");
        String path = props.getPath();

        // The default locale is saved so that the finally block can restore it for later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the coordinates
        try {
            Main.main(new String[]{"-f", path});
        } finally {
            Locale.setDefault(locale);
        }
        String tex = Files.readString(new File(path + ".tex").toPath());

        // Points in file order: the left half best first, then the right half worst first.
        assertEquals(Arrays.asList("01.0000 Alpha", "01.6000 Beta", "04.0000 Delta", "03.2000 Gamma"),
                matches("\\(Point\\) at \\(([\\d.]+), 0\\).*?\\\\scriptsize\\{(\\w+)", tex));
        // Each bar reaches 0.05 past its group's end ranks. Both bars sit at -0.25 because 1.65 is
        // left of 3.15.
        assertEquals(Arrays.asList("00.9500 -00.2500 01.6500", "03.1500 -00.2500 04.0500"), bars(tex));
        assertTrue(tex.contains("\\caption{" + path + "}"));

        // A second run must append, so the file then holds the first output twice.
        Main.main(new String[]{"-f", path});
        String twice = Files.readString(new File(path + ".tex").toPath());
        assertEquals(tex + tex, twice);
    }

    /**
     * Uses names N0, N1 and so on with width 6, and keeps only each bar's y, which shows its row.
     */
    private static List<String> rows(Double[] ranks, double cd) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < ranks.length; i++) names.add("N" + i);
        List<String> rows = new ArrayList<>();
        for (String bar : bars(new Main().rankGraph(names, new ArrayList<>(Arrays.asList(ranks)), cd, 6))) rows.add(bar.split(" ")[1]);
        return rows;
    }

    @Test
    public void overlappingGroupBarsGetRowsOfTheirOwn() {
        // Groups 0..2, 1..3, 2..4 and 3..5 give four bars, each row 0.15 lower than the last. The
        // fourth bar (2.45–3.55) clears the first (0.95–2.05), so it returns to -0.25.
        assertEquals(Arrays.asList("-00.2500", "-00.4000", "-00.5500", "-00.2500"),
                rows(new Double[]{1.0, 1.5, 2.0, 2.5, 3.0, 3.5}, 1.2));
        // The third bar clears the first and goes back up; the fourth overlaps the second and the third.
        assertEquals(Arrays.asList("-00.2500", "-00.4000", "-00.2500", "-00.5500"),
                rows(new Double[]{1.0, 1.3, 1.6, 1.75, 2.0, 2.2}, 0.5));
    }

    @Test
    public void wrongArgumentCountIsRejected() {
        // A lone "-f" with no value must fail with exactly this message.
        Exception ex = assertThrows(Exception.class, () -> Main.setOptions(new String[]{"-f"}));
        assertEquals("Wrong arguments", ex.getMessage());
    }

    @Test
    public void groupingAndSortingRules() {
        // Only the maximal group 0..2 stays; ranks 1.5 and 2.5 lie exactly cd apart and are not grouped.
        ArrayList<ArrayList<Integer>> segments = new Main().getSegments(new ArrayList<>(Arrays.asList(1.0, 1.25, 1.5, 2.5)), 1.0);
        // Each group is given as a pair of its first and last index.
        assertEquals(Arrays.asList(Arrays.asList(0, 2)), segments);

        // Repeated ranks test how ties are handled, and each name records its own rank.
        Double[] ranks = {3.0, 1.0, 2.0, 1.0, 3.0};
        String[] names = {"c1", "a1", "b", "a2", "c2"};
        Map<String, Double> rankOf = new HashMap<>();
        for (int i = 0; i < names.length; i++) rankOf.put(names[i], ranks[i]);
        Main.bi_sort(ranks, names);
        assertArrayEquals(new Double[]{1.0, 1.0, 2.0, 3.0, 3.0}, ranks);
        // Only the name–rank pairing is checked, so the order of tied names is left open.
        for (int i = 0; i < names.length; i++) assertEquals(rankOf.get(names[i]), ranks[i]);
    }
}
