package belralor.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Runs main once on src/test/resources/train.csv. Every customer has 3 rows, so the random
 * cut-off stays at row 1. Plans: P 1111111, Q 1121111, R 1131111, U 2222222, V 3333333,
 * W 4444444. Training half: 1001 P,Q,R  1002 R,Q,R  1003 P,U,R  1004 R,R,R. The middle row
 * falls inside 1004, so cv starts after it: 2001 P,R,R  2002 V,W,V  2003 P,Q,R.
 */
public class AllstateTest {

    private static final Path DIR = Paths.get(System.getProperty("allstate.dir"));
    private static String printed;

    @BeforeClass
    public static void runMain() throws Exception {
        Files.createDirectories(DIR);
        try ( InputStream in = AllstateTest.class.getResourceAsStream("/train.csv") ) {
            Files.copy(in, DIR.resolve("train.csv"), StandardCopyOption.REPLACE_EXISTING);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Allstate.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        printed = buffer.toString();
    }

    private static List<String> lines(String filename) throws Exception {
        return Files.readAllLines(DIR.resolve(filename));
    }

    /** customer ID to the label in the last column */
    private static HashMap<String, String> labels(String filename) throws Exception {
        HashMap<String, String> labels = new HashMap<>();
        List<String> lines = lines(filename);
        for ( String line : lines.subList(1, lines.size()) ) {
            String[] values = line.split(",");
            labels.put(values[0], values[values.length - 1]);
        }
        return labels;
    }

    @Test
    public void mungeSplitsAfterMiddleCustomerAndAppendsColumns() throws Exception {
        List<String> train = lines("train_munged.csv");
        assertTrue(train.get(0).endsWith(",cost,num_quotes,last_plan,next_to_last_plan,sold_plan"));
        assertTrue(train.contains("1001,2,0,1,605,NY,10001,1,0,2,g,?,46,42,1,3,11,1,1,2,1,1,1,1,620,2,1121111,1111111,MOST_COMMON_REPLACEMENT"));
        assertTrue(train.contains("1002,2,0,1,?,NY,10001,1,0,2,g,?,46,42,1,?,?,1,1,2,1,1,1,1,620,2,1121111,1131111,MOST_COMMON_REPLACEMENT"));
        // 2001 keeps its first row, so its last quote is row 1 and P is the next to last plan
        assertTrue(lines("cv_munged.csv").contains("2001,2,0,3,684,CT,10002,2,1,5,?,3,30,28,0,?,?,1,1,3,1,1,1,1,700,2,1131111,1111111,LAST_QUOTE"));
    }

    @Test
    public void labelsFollowRulesLeavingOwnQuotesOut() throws Exception {
        HashMap<String, String> expected = new HashMap<>();
        // 1002: its next to last quote R was bought too, but the replacement rule comes first
        expected.put("1001", "MOST_COMMON_REPLACEMENT");
        expected.put("1002", "MOST_COMMON_REPLACEMENT");
        assertEquals(expected, labels("train_munged.csv"));
        // 1003: U was only replaced by its own purchase. 1004: equal last two quotes.
        // 2003: Q -> R is only known from the training half.
        expected.clear();
        expected.put("2001", "LAST_QUOTE");
        expected.put("2002", "NEXT_TO_LAST_QUOTE");
        assertEquals(expected, labels("cv_munged.csv"));
    }

    @Test
    public void arffHoldsLeaveOneOutFeaturesAndStatisticsArePrinted() throws Exception {
        List<String> arff = lines("train_munged.arff");
        assertEquals("@relation train_wrangled", arff.get(0));
        assertEquals("@attribute plan {LAST_QUOTE,NEXT_TO_LAST_QUOTE,MOST_COMMON_REPLACEMENT}", arff.get(17));
        assertEquals("@data", arff.get(19));
        assertEquals(22, arff.size());
        // 1001 without its own quotes: Q once, rejected for R (1002); P never counted
        assertTrue(arff.contains("1.0,1,0.0,0,1.0,1,0.0,0,2,false,1.0,false,1,5,20,MOST_COMMON_REPLACEMENT"));

        String train = "Last quote right (and not same as next to last quote): 0\n"
                + "Most common replacement right: 2\n"
                + "Next to last quote right (and not last quote or most common replacement): 0\n"
                + "None right: 1\n"
                + "C_previous, Last Quote: 0   Fixed last quote: 1   Next to last quote: 0\n"
                + "Most sold plan: 1131111  (4)\n";
        String cv = "Last quote right (and not same as next to last quote): 1\n"
                + "Most common replacement right: 0\n"
                + "Next to last quote right (and not last quote or most common replacement): 1\n"
                + "None right: 1\n"
                + "C_previous, Last Quote: 0   Fixed last quote: 0   Next to last quote: 0\n"
                + "Most sold plan: 1131111  (6)\n";
        assertEquals(train + cv, printed.replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void mostCommonItemIsTheMostFrequent() {
        assertEquals("b", Allstate.getMostCommonItem(Arrays.asList("a", "b", "c", "b")));
    }
}
