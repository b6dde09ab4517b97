package zentetix;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    /**
     * Input path from the -f argument; it is also the output base name and the figure caption.
     */
    static String file = "";

    public static void main(String[] args) {

        // Get Properties
        Main obj = new Main();
        try {
            // Fails unless args are exactly "-f" and a path; the error is logged and no output is
            // written.
            setOptions(args);
        } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        Properties properties = new Properties();

        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Clean names and ranks
        String names = properties.getProperty("names");
        // Names and ranks are paired by position, so both lists need the same count; names keep
        // any spaces around the commas.
        String[] nameArray = names.split(",");

        String ranks = properties.getProperty("ranks");
        String[] rankStrings = ranks.split(",");
        Double[] rankValues = new Double[rankStrings.length];
        for (int idx = 0; idx < rankStrings.length; idx++) rankValues[idx] = Double.parseDouble(rankStrings[idx]);

        // After this, index 0 holds the lowest rank and its name; getSegments and the label layout
        // in rankGraph rely on this ascending order.
        bi_sort(rankValues, nameArray);

        ArrayList<String> nameList = new ArrayList<>();
        nameList.addAll(Arrays.asList(nameArray));
        ArrayList<Double> rankList = new ArrayList<>();
        rankList.addAll(Arrays.asList(rankValues));

        // Get Critical distance
        double cd = Double.parseDouble(properties.getProperty("cd"));
        // Get width
        double width = Double.parseDouble(properties.getProperty("width"));
        // Print Latex code and store in a file
        try {
            // The figure is appended, so running twice on the same input leaves two figures in the
            // .tex file.
            saveToFile(obj.rankGraph(nameList, rankList, cd, width), file + ".tex");
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        System.out.println("Latex chart writen on file: " + file + ".tex");
    }

    /* Appends the string to the given file */
    public static void saveToFile(String str, String file) throws IOException {
        // The true flag opens the file in append mode.
        BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
        out.append(str);
        out.close();
    }

    /**
     * Sorts mainArray ascending in place and repeats every swap on slaveArray, so elements at the
     * same index stay paired; slaveArray must be at least as long.
     */
    public static void bi_sort(Double[] mainArray, Object[] slaveArray) {
        bi_quicksort(mainArray, slaveArray, 0, mainArray.length - 1);
    }

    /* quicksort the array */
    private static void bi_quicksort(Double[] mainArray, Object[] slaveArray, int left, int right) {
        // Ranges of zero or one element are already sorted.
        if (right <= left) return;
        int i = bi_partition(mainArray, slaveArray, left, right);
        bi_quicksort(mainArray, slaveArray, left, i - 1);
        bi_quicksort(mainArray, slaveArray, i + 1, right);
    }

    /* partition */
    private static int bi_partition(Double[] mainArray, Object[] slaveArray, int left, int right) {
        // The pivot is mainArray[right]; i scans up to an element not less than it, and j scans
        // down to one not greater. The pivot itself stops the upward scan, and j == left stops the
        // downward one.
        int i = left - 1;
        int j = right;
        while (true) {

            while (less(mainArray[++i], mainArray[right]))
                ;

            while (less(mainArray[right], mainArray[--j])) if (j == left) break;


            // Once the scans cross, no element left of i is greater than the pivot.
            if (i >= j) break;
            exch(mainArray, i, j);
            exch(slaveArray, i, j);
        }


        // Swapping the pivot to i puts it in its final place, and the recursion then skips that
        // index.
        exch(mainArray, i, right);
        exch(slaveArray, i, right);
        return i;
    }

    /* is x < y ? */
    private static boolean less(Double x, Double y) {
        return (x < y);
    }

    /* is x < y ? */
    private static boolean less(Integer x, Integer y) {
        return (x < y);
    }

    /* exchange a[i] and a[j] */
    private static void exch(Object[] array, int i, int j) {
        Object swap = array[i];
        array[i] = array[j];
        array[j] = swap;
    }

    public String rankGraph(ArrayList<String> names, ArrayList<Double> ranks, Double cd, double width) {
        // Pads numbers to at least two integer digits and four decimals, e.g. 3.5 becomes
        // "03.5000", always with a decimal point, as TikZ reads a comma as a separator.
        DecimalFormat f = new DecimalFormat("00.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
        StringBuilder str = new StringBuilder();

        // Segments use the raw ranks before normalize rescales them, because cd is in rank units.
        ArrayList<ArrayList<Integer>> segments = getSegments(ranks, cd); // Get indexes of the positions of the segments to print
        String lineFormat = "decorate,decoration={snake,amplitude=.4mm,segment length=1.5mm,post length=0mm}, very thick, color = black";

        // Rescales the caller's list in place by (width-1)/n; with width 6 and 5 names the factor
        // is 1, so rank 2.5 stays 2.5.
        normalize(ranks, width - 1); // Get the labels on the line
        ArrayList<Double> points = new ArrayList<>();
        for (int idx = 0; idx < ranks.size(); idx++) points.add((double) (idx+1));
        // Tick k lands at k*(width-1)/n, the same scale as the ranks, so position n sits at
        // width-1.
        normalize(points, width - 1);
        // Uses the same factor, so the CD bar's length matches the rank axis.
        double normCd = (cd * (width - 1)) / ranks.size();
        int lastRank = names.size() - 1;
        double leftLabelPosition = 0.5;
        // n cancels, so right labels sit at 0.5 + (width-1); with width 6 that is 5.5, half a unit
        // past the last tick.
        double rightLabelPosition = 0.5 + (ranks.size() * (width - 1)) / ranks.size();

        str.append("\\begin{figure} \\centering \\begin{tikzpicture}[xscale=2]\n");
        // The CD bar starts at the tick for position 1, and its label is centred above it.
        str.append("\\node (Label) at  (").append(f.format(points.get(0) + normCd / 2)).append(",0.7) {\\tiny{CD}}; % the label\n");
        str.append("\\draw[" + lineFormat + "](" + f.format(points.get(0)) + ", 0.5) -- (" + f.format(points.get(0) + normCd) + ", 0.5);\n");
        str.append("\\foreach \\x in {" + f.format(points.get(0)) + "," + f.format(points.get(0) + normCd) + "} \\draw[thick,color = black] (\\x, 0.4) -- (\\x, 0.6);\n");
        str.append("\n");

        str.append("\\draw[gray, thick](" + f.format(points.get(0)) + ", 0) -- (" + f.format(points.get(lastRank)) + ", 0);\n");
        str.append("\\foreach \\x in {");
        // Every tick but the last is followed by a comma, which closes the foreach list correctly.
        for (int i = 0; i < lastRank; i++) str.append(f.format(points.get(i)) + ",");
        str.append(f.format(points.get(lastRank)) + "}");  // last ranks
        str.append("\\draw (\\x cm,1.5pt) -- (\\x cm, -1.5pt);\n");

        for (int i = 0; i <= lastRank; i++)
            str.append("\\node (Label) at (" + f.format(points.get(i)) + ",0.2) {\\tiny{" + (i + 1) + "}};\n");

        // Bars are stacked downward below the axis, starting at -0.25 and stepping by 0.15.
        double startY = -0.25;
        double deltaY = -0.15;
        double y = startY;
        ArrayList<Double> yaxe = new ArrayList<>();
        // Plot segments
        for (int idx = 0; idx < segments.size(); idx++) {
            ArrayList<Integer> seg = segments.get(idx);
            // Each bar reaches 0.05 past its end ranks, in scaled units.
            double x1 = ranks.get(seg.get(0)) - .05;
            double x2 = ranks.get(seg.get(1)) + .05;
            if (idx == 0) yaxe.add(startY);
            else {
                y = startY;
                for (int prev = 0; prev < idx; prev++) {
                    double previousX2 = ranks.get(segments.get(prev).get(1)) + .05;
                    // The bar moves down one step whenever an earlier bar that it overlaps or comes
                    // within 0.1 of sits at its current height, and the earlier bars are checked
                    // again from the first on, so it ends on the highest row free of them.
                    if (x1 - previousX2 <= 0.1) {
                        if (yaxe.get(prev) == y) {     // The segment cannot have the same Y than previous.
                            y += deltaY;
                            prev = -1;
                        }
                    }
                }
                yaxe.add(y);
            }
            str.append("\\draw[" + lineFormat + "](" + f.format(x1) + "," + f.format(yaxe.get(idx)) + ") -- ( "
                    + f.format(x2) + ","
                    + f.format(yaxe.get(idx)) + ");\n");
        }
        // Plot Points
        double base = 0.25 + (0.2 * yaxe.size());
        // base puts the first label row below all bar rows, at 0.25 plus 0.2 per bar; with 2 bars
        // it is 0.65, and each later label row is labelVDist lower.
        double labelVDist = 0.3; // vertical distance between elements

        // The first n/2 names, rounded down, are the lowest ranks and go on the left, top to
        // bottom in rank order; with odd n the middle name goes right.
        for (int i = 0; i < names.size() / 2; i++) {
            str.append("\\node (Point) at (" + f.format(ranks.get(i)) + ", 0){};  \\node (Label) at (" + leftLabelPosition + ","
                    + f.format(-(i * labelVDist + base)) + "){\\scriptsize{" + names.get(i) + "}}; \\draw (Point) |- (Label);\n");
        }
        // The right side counts from the last name, so the highest rank sits at -base; with n=5,
        // i=4 is at -base and i=2 at -(0.6+base).
        for (int i = names.size() - 1; i >= names.size() / 2; i--) {
            str.append("\\node (Point) at (" + f.format(ranks.get(i)) + ", 0){};  \\node (Label) at (" + rightLabelPosition + ","
                    + f.format(-((names.size() - (i + 1)) * labelVDist + base)) + "){\\scriptsize{" + names.get(i) + "}}; \\draw (Point) |- (Label);\n");
        }

        str.append("\\end{tikzpicture}\n");

        // The characters _ % & # $ in the path are escaped for LaTeX.
        str.append("\\caption{" + file.replaceAll("([_%&#$])", "\\\\$1") + "}\n");
        str.append("\\label{fig:}\n");
        str.append("\\end{figure}\n");
        return str.toString();
    }

    public static void setOptions(String[] options) throws Exception {
        if (options.length == 2) { // Exactly two arguments are expected, otherwise throw exception
            if (options[0].compareTo("-f") == 0) {
                file = options[1];
            } else
                throw new Exception("Wrong arguments");
        } else
            throw new Exception("Wrong arguments");
    }

    /**
     * Multiplies each value by width divided by the list size, in place; rankGraph passes width-1.
     */
    private void normalize(ArrayList<Double> ranks, double width) {
        for (int idx = 0; idx < ranks.size(); idx++) {
            double newValue = ranks.get(idx) * width / ranks.size();
            ranks.set(idx, newValue);
        }
    }

    /**
     * Returns the index of a segment whose rank span lies inside another's, testing both orders of
     * each pair; for equal spans it returns a_idx, and -1 if none is contained.
     */
    public int findInner(ArrayList<ArrayList<Integer>> segments, ArrayList<Double> ranks) {
        for (int a_idx = 0; a_idx < segments.size(); a_idx++) {
            for (int b_idx = 0; b_idx < segments.size(); b_idx++) {
                if (a_idx != b_idx) {
                    int a_x1 = segments.get(a_idx).get(0);
                    int a_x2 = segments.get(a_idx).get(1);
                    int b_x1 = segments.get(b_idx).get(0);
                    int b_x2 = segments.get(b_idx).get(1);

                    if (ranks.get(a_x1) >= ranks.get(b_x1) && ranks.get(a_x2) <= ranks.get(b_x2)) return a_idx;
                    else if (ranks.get(b_x1) >= ranks.get(a_x1) && ranks.get(b_x2) <= ranks.get(a_x2))
                        return b_idx;
                }
            }
        }
        return -1;
    }

    /**
     * For each i, a bar runs from i to the farthest later index whose rank is less than cd above
     * rank i; contained bars are then removed.
     */
    public ArrayList<ArrayList<Integer>> getSegments(ArrayList<Double> ranks, double cd) {


        ArrayList<ArrayList<Integer>> segments = new ArrayList<>();

        for (int i = 0; i < ranks.size(); i++) {
            int p2 = -1;
            for (int j = i + 1; j < ranks.size(); j++)
                if (ranks.get(j) - ranks.get(i) < cd) p2 = j;
            // When set, p2 is at least i+1, so this only skips indices with no partner within cd.
            if (p2 > 0) {
                ArrayList<Integer> seg = new ArrayList<>();
                seg.add(i);
                seg.add(p2);
                segments.add(seg); // Adds the segment
            }
        }

        boolean found = true;
        // Removing one contained segment per pass leaves only maximal groups; for ranks 1.0, 1.5,
        // 2.0, 3.5 with cd 1.2, [0,2] and [1,2] are found and [1,2] is removed.
        while (found) {
            int inner = findInner(segments, ranks);
            if (inner != -1) segments.remove(inner);
            else found = false;
        }
        return segments;
    }

}
