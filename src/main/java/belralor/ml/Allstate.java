/*
 * Builds training and cross-validation files from a table of quote rows, where each customer's
 * rows end with the plan that was bought. mostRejectedQuotes reads train.csv, splits it after a
 * purchase row and groups each half by customer. getStats then fills shared static maps with how
 * often each plan was quoted, how often it was rejected and what was bought instead. writeCSV and
 * writeArff walk the customers: each takes out the customer's own counts, cuts the history at a
 * random quote, derives features and a label from the remaining counts, and puts the counts back.
 * Because the maps are shared, removeStats must only follow an addStats on the same rows.
 */
package belralor.ml;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/*
 * Allstate data set
 */
public class Allstate {
    
    /**
     * Taken from the allstate.dir system property when it is set. File names are appended
     * directly, so the value must end with a path separator.
     */
    private static final String BASE_DIR = System.getProperty("allstate.dir", "C:/Users/user/Documents/Kaggle/Allstate/");
    
    /**
     * Number of customers whose history contains a plan, keyed by the seven-character plan string
     * or by plan_index for the position-aware variant.
     */
    private static HashMap<String, Integer> quoteOccurances = new HashMap<>();
    /**
     * Same keys as quoteOccurances, counting only customers who did not buy that plan. Rejections
     * divided by occurrences gives the rejection rate.
     */
    private static HashMap<String, Integer> quoteRejections = new HashMap<>();
    /**
     * For each rejected plan, the plans those customers bought instead. A sold plan appears once
     * for every customer, so duplicates carry the frequency.
     */
    private static HashMap<String, List<String>> quoteReplacements = new HashMap<>();
    private static HashMap<String, Integer> quoteOccurancesPos = new HashMap<>();
    private static HashMap<String, Integer> quoteRejectionsPos = new HashMap<>();
    /**
     * Purchase count per plan. getStats never resets it, so its counts keep growing across calls.
     */
    private static HashMap<String, Integer> soldPlans = new HashMap<>();
            
    /**
     * Groups datapoints by customer ID
     * @param datapoints
     * @param header if datapoint set has header data
     * @return customer ID mapped to collection of datapoints
     */
    private static HashMap<String, List<String[]>> getDatapointsPerCustomer(List<String[]> datapoints, boolean header) {
        HashMap<String, List<String[]>> map = new HashMap<>();
        
        // The loop has no increment step, because the inner while advances row past every row of
        // one customer. Rows of a customer must be contiguous; a customer ID that reappears later
        // replaces the earlier list in the map.
        for ( int row = header ? 1 : 0; row < datapoints.size(); ) {
            List<String[]> customersValues = new ArrayList<>();
            String customerId = datapoints.get(row)[0];
            while ( row < datapoints.size() && datapoints.get(row)[0].equals(customerId) ) { 
                customersValues.add(datapoints.get(row));
                row++;
            }
            map.put(customerId, customersValues);
        }
        
        return map;
    }
    
    /**
     * Missing keys start at 1, so after the call the count is at least 1.
     */
    private static void increaseCounter(HashMap<String, Integer> m, String key) {
        if ( m.containsKey(key) ) {
            m.put(key, m.get(key) + 1);
        } else {
            m.put(key, 1);
        }
    }
    
    /**
     * The key must already be present from an earlier increaseCounter; otherwise unboxing the null
     * from get throws.
     */
    private static void decreaseCounter(HashMap<String, Integer> m, String key) {
        m.put(key, m.get(key) - 1);
    }
    
    /**
     * Absent keys count as 0, which lets the rate calculations test for zero before dividing.
     */
    private static int getCounter(HashMap<String, Integer> m, String key) {
        return m.containsKey(key) ? m.get(key) : 0;
    }
    
    private static void addItem(HashMap<String, List<String>> m, String key, String item) {
        if ( m.containsKey(key) ) {
            m.get(key).add(item);
        } else {
            List<String> items = new ArrayList<String>();
            items.add(item);
            m.put(key, items);
        }
    }
    
    /**
     * List.remove(Object) drops only the first equal element, undoing exactly one addItem of that
     * value.
     */
    private static void removeItem(HashMap<String, List<String>> m, String key, String item) {
        m.get(key).remove(item);
    }
    
    /**
     * Counts each element, then keeps the entry with the strictly largest count. On a tie, the
     * entry met first in HashMap iteration order wins. An empty list leaves max null and throws,
     * so callers check size first.
     */
    public static <T> T getMostCommonItem(List<T> list) {
        Map<T, Integer> map = new HashMap<T, Integer>();
        for (T t : list) {
            Integer val = map.get(t);
            map.put(t, val == null ? 1 : val + 1);
        }

        Map.Entry<T, Integer> max = null;

        for (Map.Entry<T, Integer> e : map.entrySet()) {
            if (max == null || e.getValue() > max.getValue())
                max = e;
        }

        return max.getKey();
    }
    
    /**
     * Concatenates columns 17 to 23, the options A to G in the header that writeCSV writes. For
     * example, options 1,0,2,1,0,2,2 give "1021022". Later code takes the third character as
     * option C, which holds only while each option is one character.
     */
    private static String getPlan(String[] datapoint) {
        String plan = "";
        for ( int i = 17; i <= 23; i++ ) {
            plan += datapoint[i];
        }
        return plan;
    }
    
    /**
     * Parses an "H:MM" value from column 4 into minutes since midnight, so "13:45" gives 13*60+45
     * = 825. Empty or NA values give 0.
     */
    private static int getTime(String[] datapoint) {
        String timeString = datapoint[4];
        if ( !timeString.equals("") && !timeString.equals("NA") ) {
            int hour = Integer.parseInt(timeString.substring(0, timeString.indexOf(":")));
            int minute = Integer.parseInt(timeString.substring(timeString.indexOf(":") + 1));
            return hour * 60 + minute;
        }
        
        return 0;
    }
    
    /**
     * The last row is the purchase, so its plan is the sold plan. Each distinct plan counts once
     * per customer, as addedQuotes shows. The loop starts at 1 because every step compares with
     * row i-1, so row 0 is counted only if its plan recurs later.
     */
    private static void addStats(List<String[]> datapoints) {
        HashSet<String> addedQuotes = new HashSet<>();
        String soldPlan = getPlan(datapoints.get(datapoints.size() - 1));
        increaseCounter(soldPlans, soldPlan);

        for ( int i = 1; i < datapoints.size(); i++ ) {
            String[] datapoint = datapoints.get(i);
            String plan = getPlan(datapoint);
            if ( !addedQuotes.contains(plan) ) {
                increaseCounter(quoteOccurances, plan);
                addedQuotes.add(plan);
            
                if ( !plan.equals(soldPlan) ) {
                    increaseCounter(quoteRejections, plan);
                    addItem(quoteReplacements, plan, soldPlan);
                }
                
                // The position key is counted only when the plan changes from the previous row.
                // For the plans X,Y,Y,Z with Z sold, Y adds Y_1 as an occurrence and a rejection,
                // Y is then skipped as already seen, and Z adds Z_3 as an occurrence only.
                if ( !plan.equals(getPlan(datapoints.get(i - 1))) ) {
                    String planWithPos = plan + "_" + i;
                    increaseCounter(quoteOccurances, planWithPos);
                
                    if ( !plan.equals(soldPlan) ) {
                        increaseCounter(quoteRejections, planWithPos);
                    }
                }
            }
        }
    }
    
    /**
     * Exact mirror of addStats, applied to the same rows. Every counter and list entry it
     * decrements was created by that earlier addStats, which keeps decreaseCounter and removeItem
     * from meeting a missing key.
     */
    private static void removeStats(List<String[]> datapoints) {
        HashSet<String> addedQuotes = new HashSet<>();
        String soldPlan = getPlan(datapoints.get(datapoints.size() - 1));
        decreaseCounter(soldPlans, soldPlan);
        
        for ( int i = 1; i < datapoints.size(); i++ ) {
            String[] datapoint = datapoints.get(i);
            String plan = getPlan(datapoint);
            if ( !addedQuotes.contains(plan) ) {
                decreaseCounter(quoteOccurances, plan);
                addedQuotes.add(plan);
                
                if ( !plan.equals(soldPlan) ) {
                    decreaseCounter(quoteRejections, plan);
                    removeItem(quoteReplacements, plan, soldPlan);
                }
                
                if ( !plan.equals(getPlan(datapoints.get(i - 1))) ) {
                    String planWithPos = plan + "_" + i;
                    decreaseCounter(quoteOccurances, planWithPos);
                
                    if ( !plan.equals(soldPlan) ) {
                        decreaseCounter(quoteRejections, planWithPos);
                    }
                }
            }
        }
    }
    
    /**
     * Calculate rejection rate and occurance based on quotes in the datapoint set
     * @param datapointsPerCustomer
     */
    private static void getStats(HashMap<String, List<String[]>> datapointsPerCustomer) {
        // Resets the plan maps so that the stats reflect only the customers passed in. A second
        // call for the cross-validation half therefore discards the training counts.
        quoteOccurances = new HashMap<>();
        quoteRejections = new HashMap<>();
        quoteReplacements = new HashMap<>();

        for ( String customerId : datapointsPerCustomer.keySet() ) {
            List<String[]> customersDatapoints = datapointsPerCustomer.get(customerId);
            addStats(customersDatapoints);
        }
    }
    
    private static void writeArff(HashMap<String, List<String[]>> datapointsPerCustomer, String filename) throws IOException {
        // Passing (char) 0 as the quote character, the library's no-quote value, writes fields
        // unquoted. The multi-line header string then comes out verbatim as ARFF text.
        CSVWriter w = new CSVWriter(new BufferedWriter(new FileWriter(BASE_DIR + filename)), ',', (char) 0);
        String arffHeader = "@relation train_wrangled\n" +
                "\n" +
                "@attribute lq_rejection_rate numeric\n" +
                "@attribute lq_occurrance numeric\n" +
                "@attribute nlq_rejection_rate numeric\n" +
                "@attribute nlq_occurrance numeric\n" +
                "@attribute lq_rejection_rate_pos numeric\n" +
                "@attribute lq_occurrance_pos numeric\n" +
                "@attribute nlq_rejection_rate_pos numeric\n" +
                "@attribute nlq_occurrance_pos numeric\n" +
                "@attribute num_quotes numeric\n" +
                "@attribute lq_nlq_same_replacement {true, false}\n" +
                "@attribute replacement_frequency_with_most_common numeric\n" +
                "@attribute most_common_replacement_is_nlq {true, false}\n" +
                "@attribute num_quotes_with_nlq numeric\n" +
                "@attribute time_diff_lq_nlq numeric\n" +
                "@attribute cost_diff_lq_nlq numeric\n" +
                "@attribute plan {LAST_QUOTE,NEXT_TO_LAST_QUOTE,MOST_COMMON_REPLACEMENT}\n" +
                "\n" +
                "@data";
        
        // The whole header goes out as a single field, so it is written as one record.
        w.writeNext(new String[] { arffHeader });
        
        // just for stats
        int numLastQuotesRight = 0;
        // These counters are printed only at the end. They do not affect the file.
        int numNextToLastQuotesRight = 0;
        int numMostCommonReplacementRight = 0;
        int numNeitherRight = 0;
        // logic detection numbers
        int numCLastQuotesRight = 0;
        int numCNextoToLastQuotesRight = 0;
        int numCFixedLastQuoteRight = 0;
        
        for ( String customerId : datapointsPerCustomer.keySet() ) {
            List<String[]> customersDatapoints = datapointsPerCustomer.get(customerId);
            
            // Takes this customer's own rows out of the shared counts, so each feature is computed
            // from other customers only. addStats at the end of the loop body restores the counts.
            removeStats(customersDatapoints);
            
            String soldPlan = getPlan(customersDatapoints.get(customersDatapoints.size() - 1));
            
            int lastQuoteIndex = 1;
            // Each step continues with probability 0.67, which gives a geometric cut point. With
            // at least three rows the index stays in 1..size-2, never reaching the purchase row.
            // With two rows it stays at 1, the purchase row itself. Each call draws its own cut,
            // so writeCSV and writeArff generally pick different quotes for the same customer.
            while ( Math.random() >= 0.33 && lastQuoteIndex < customersDatapoints.size() - 2 ) {
                lastQuoteIndex++;
            }
            String lastPlan = getPlan(customersDatapoints.get(lastQuoteIndex));
            String nextToLastPlan = getPlan(customersDatapoints.get(lastQuoteIndex - 1));
            String lastPlanWithPos = getPlan(customersDatapoints.get(lastQuoteIndex)) + "_" + lastQuoteIndex;
            String nextToLastPlanWithPos = getPlan(customersDatapoints.get(lastQuoteIndex - 1)) + "_" + (lastQuoteIndex - 1);
            
            // Stays null when no other customer rejected the last plan. The label and flag checks
            // below then never match it.
            String mostCommonReplacement = quoteReplacements.containsKey(lastPlan) && quoteReplacements.get(lastPlan).size() > 0
                    ? getMostCommonItem(quoteReplacements.get(lastPlan))
                    : null;

            String lqOccurrance = Integer.toString( getCounter(quoteOccurances, lastPlan) );
            // Rejections divided by occurrences. For example, a plan quoted to 4 other customers
            // and rejected by 3 gives 0.75. A plan seen by no one gives "0.0" instead of dividing
            // by zero.
            String lqRejectionRate = getCounter(quoteOccurances, lastPlan) > 0
                    ? Double.toString( (double)getCounter(quoteRejections, lastPlan) / (double)getCounter(quoteOccurances, lastPlan) )
                    : "0.0";
            String nlqOccurrance = Integer.toString( getCounter(quoteOccurances, nextToLastPlan) );
            String nlqRejectionRate = getCounter(quoteOccurances, nextToLastPlan) > 0
                    ? Double.toString( (double)getCounter(quoteRejections, nextToLastPlan) / (double)getCounter(quoteOccurances, nextToLastPlan) )
                    : "0.0";
            String lqOccurrancePos = Integer.toString( getCounter(quoteOccurances, lastPlanWithPos) );
            String lqRejectionRatePos = getCounter(quoteOccurances, lastPlanWithPos) > 0
                    ? Double.toString( (double)getCounter(quoteRejections, lastPlanWithPos) / (double)getCounter(quoteOccurances, lastPlanWithPos) )
                    : "0.0";
            String nlqOccurrancePos = Integer.toString( getCounter(quoteOccurances, nextToLastPlanWithPos) );
            String nlqRejectionRatePos = getCounter(quoteOccurances, nextToLastPlanWithPos) > 0
                    ? Double.toString( (double)getCounter(quoteRejections, nextToLastPlanWithPos) / (double)getCounter(quoteOccurances, nextToLastPlanWithPos) )
                    : "0.0";
            // Counts rows 0 through lastQuoteIndex, so a cut at index 2 reports 3 quotes.
            String numQuotes = Integer.toString(lastQuoteIndex + 1);
            String nlqMostCommonReplacement = quoteReplacements.containsKey(nextToLastPlan) && quoteReplacements.get(nextToLastPlan).size() > 0
                    ? getMostCommonItem(quoteReplacements.get(nextToLastPlan))
                    : null;
            String lqNlqSameReplacement = mostCommonReplacement != null && mostCommonReplacement.equals(nlqMostCommonReplacement)
                    ? "true" : "false";
            // When mostCommonReplacement is null, frequency counts null elements, which gives 0.
            int numReplacementsWithMostCommon = quoteReplacements.containsKey(lastPlan)
                    ? Collections.frequency(quoteReplacements.get(lastPlan), mostCommonReplacement)
                    : 0;
            String replacementFrequencyWithMostCommon = getCounter(quoteOccurances, lastPlan) > 0
                    ? Double.toString( (double)numReplacementsWithMostCommon / (double)getCounter(quoteOccurances, lastPlan) )
                    : "0.0";
            String mostCommonReplacementIsNlq = nextToLastPlan.equals(mostCommonReplacement) ? "true" : "false";
            int numQuotesWithNlq = 0;
            // Counts how many rows up to the cut, including the next-to-last row itself, carry the
            // next-to-last plan. The result is therefore at least 1.
            for ( int i = 0; i <= lastQuoteIndex; i++ ) {
                if ( getPlan(customersDatapoints.get(i)).equals(nextToLastPlan) ) {
                    numQuotesWithNlq++;
                }
            }
            String numQuotesWithNlqString = Integer.toString(numQuotesWithNlq);
            // getTime returns 0 for missing times, so a missing side makes this difference the
            // other side's full minute value.
            String timeDiffLqNlq = Integer.toString( getTime(customersDatapoints.get(lastQuoteIndex)) - getTime(customersDatapoints.get(lastQuoteIndex - 1)) );
            // Column 24 is the quoted cost. Integer.parseInt throws if it is not a whole number.
            String costDiff = Integer.toString( Integer.parseInt(customersDatapoints.get(lastQuoteIndex)[24]) - Integer.parseInt(customersDatapoints.get(lastQuoteIndex - 1)[24]) );
            
            // The branches are tried in order, so a sold plan matching both the last quote and the
            // most common replacement is labeled LAST_QUOTE. Every branch requires the last two
            // quotes to differ, and customers matching no branch get no row.
            if ( lastPlan.equals(soldPlan) && !lastPlan.equals(nextToLastPlan) ) {
                numLastQuotesRight++;
                w.writeNext(new String[] {
                        lqRejectionRate, lqOccurrance, nlqRejectionRate, nlqOccurrance,
                        lqRejectionRatePos, lqOccurrancePos, nlqRejectionRatePos, nlqOccurrancePos,
                        numQuotes,
                        lqNlqSameReplacement, replacementFrequencyWithMostCommon, mostCommonReplacementIsNlq,
                        numQuotesWithNlqString,
                        timeDiffLqNlq,
                        costDiff,
                        "LAST_QUOTE"
                });
            } else if ( soldPlan.equals(mostCommonReplacement) && !lastPlan.equals(nextToLastPlan) ) {
                numMostCommonReplacementRight++;
                w.writeNext(new String[] {
                        lqRejectionRate, lqOccurrance, nlqRejectionRate, nlqOccurrance,
                        lqRejectionRatePos, lqOccurrancePos, nlqRejectionRatePos, nlqOccurrancePos,
                        numQuotes,
                        lqNlqSameReplacement, replacementFrequencyWithMostCommon, mostCommonReplacementIsNlq,
                        numQuotesWithNlqString,
                        timeDiffLqNlq,
                        costDiff,
                        "MOST_COMMON_REPLACEMENT"
                });
            } else if ( nextToLastPlan.equals(soldPlan) && !lastPlan.equals(nextToLastPlan) ) {
                numNextToLastQuotesRight++;
                w.writeNext(new String[] {
                        lqRejectionRate, lqOccurrance, nlqRejectionRate, nlqOccurrance,
                        lqRejectionRatePos, lqOccurrancePos, nlqRejectionRatePos, nlqOccurrancePos,
                        numQuotes,
                        lqNlqSameReplacement, replacementFrequencyWithMostCommon, mostCommonReplacementIsNlq,
                        numQuotesWithNlqString,
                        timeDiffLqNlq,
                        costDiff,
                        "NEXT_TO_LAST_QUOTE"
                });
            } else if ( !lastPlan.equals(soldPlan) ) {
                // Counted only when the last quote was not bought. A customer whose last two
                // quotes match and equal the sold plan is counted nowhere.
                numNeitherRight++;
            }
            
            // Column 15 is C_previous and column 16 is duration_previous. An NA duration is
            // treated as 0, which fails the duration > 10 test.
            String cPrevious = customersDatapoints.get(lastQuoteIndex)[15];
            int duration = customersDatapoints.get(lastQuoteIndex)[16].equals("NA")
                    ? 0 : Integer.parseInt(customersDatapoints.get(lastQuoteIndex)[16]);
            String cLastQuote = lastPlan.substring(2, 3);
            String cNextToLastQuote = nextToLastPlan.substring(2, 3);
            
            if ( !cPrevious.equals("NA") && !cLastQuote.equals(cPrevious) && !lastPlan.equals(nextToLastPlan) && duration > 10 ) {
                // Replaces the third character, option C, with C_previous. For example, lastPlan
                // "1021022" with C_previous "3" gives "1031022".
                String fixedLastQuote = lastPlan.substring(0, 2) + cPrevious + lastPlan.substring(3);
                if ( soldPlan.equals(lastPlan) ) {
                    numCLastQuotesRight++;
                } else if ( soldPlan.equals(fixedLastQuote) ) {
                    numCFixedLastQuoteRight++;
                } else if ( cNextToLastQuote.equals(cPrevious) && soldPlan.equals(nextToLastPlan) ) {
                    numCNextoToLastQuotesRight++;
                }
            }
            
            // Restores this customer's counts so the next customer sees the full set minus only
            // itself.
            addStats(customersDatapoints);
        }
        
        // Closing flushes the buffered writer. Without it the file could be left incomplete.
        w.close();
        
        System.out.println("Last quote right (and not same as next to last quote): " + numLastQuotesRight);
        System.out.println("Most common replacement right: " + numMostCommonReplacementRight);
        System.out.println("Next to last quote right (and not last quote or most common replacement): " + numNextToLastQuotesRight);
        System.out.println("None right: " + numNeitherRight);
        System.out.println("C_previous, Last Quote: " + numCLastQuotesRight + "   Fixed last quote: " + numCFixedLastQuoteRight + "   Next to last quote: " + numCNextoToLastQuotesRight);
        
        String mostSoldPlan = "";
        int numMostSales = 0;
        // Strictly greater keeps the first plan met in iteration order when counts tie. With no
        // sales the result stays "" and 0.
        for ( String plan : soldPlans.keySet() ) {
            int numSales = getCounter(soldPlans, plan);
            if ( numSales > numMostSales ) {
                numMostSales = numSales;
                mostSoldPlan = plan;
            }
        }
        System.out.println("Most sold plan: " + mostSoldPlan + "  (" + numMostSales + ")");
    }
    
    private static void writeCSV(HashMap<String, List<String[]>> datapointsPerCustomer, String filename) throws IOException {
        CSVWriter w = new CSVWriter(new BufferedWriter(new FileWriter(BASE_DIR + filename)), ',', (char) 0);
        // Columns 0 to 24 repeat the input layout. The last four are the fields appended to each
        // output row below.
        String header = "customer_ID,shopping_pt,record_type,day,time,state,location,group_size,homeowner,car_age,car_value,risk_factor,age_oldest,age_youngest,married_couple,C_previous,duration_previous,A,B,C,D,E,F,G,cost,num_quotes,last_plan,next_to_last_plan,sold_plan";
        w.writeNext(new String[] { header });
        
        for ( String customerId : datapointsPerCustomer.keySet() ) {
            List<String[]> customersDatapoints = datapointsPerCustomer.get(customerId);
            
            // Uses the same leave-one-out pattern as writeArff: this customer's counts are removed
            // here and restored by addStats at the end of the iteration.
            removeStats(customersDatapoints);
            
            String soldPlan = getPlan(customersDatapoints.get(customersDatapoints.size() - 1));
            
            int lastQuoteIndex = 1;
            while ( Math.random() >= 0.33 && lastQuoteIndex < customersDatapoints.size() - 2 ) {
                lastQuoteIndex++;
            }
            String lastPlan = getPlan(customersDatapoints.get(lastQuoteIndex));
            String nextToLastPlan = getPlan(customersDatapoints.get(lastQuoteIndex - 1));
            
            String mostCommonReplacement = quoteReplacements.containsKey(lastPlan) && quoteReplacements.get(lastPlan).size() > 0
                    ? getMostCommonItem(quoteReplacements.get(lastPlan))
                    : null;
            
            String numQuotes = Integer.toString(lastQuoteIndex + 1);
            
            String mostCommonReplacementIsNlq = nextToLastPlan.equals(mostCommonReplacement) ? "true" : "false";
            
            String soldPlanString = null;
            // The labels and their order match writeArff, so both files label a customer by the
            // same rule for a given cut point.
            if ( lastPlan.equals(soldPlan) && !lastPlan.equals(nextToLastPlan) ) {
                soldPlanString = "LAST_QUOTE";
            } else if ( soldPlan.equals(mostCommonReplacement) && !lastPlan.equals(nextToLastPlan) ) {
                soldPlanString = "MOST_COMMON_REPLACEMENT";
            } else if ( nextToLastPlan.equals(soldPlan) && !lastPlan.equals(nextToLastPlan) ) {
                soldPlanString = "NEXT_TO_LAST_QUOTE";
            }
            
            if ( soldPlanString != null ) {
                // The row at the cut is copied and extended by four fields: quote count, last
                // plan, next-to-last plan and label.
                String[] line = new String[customersDatapoints.get(lastQuoteIndex).length + 4];
                System.arraycopy(customersDatapoints.get(lastQuoteIndex), 0, line, 0,
                        customersDatapoints.get(lastQuoteIndex).length);
                line[customersDatapoints.get(lastQuoteIndex).length] = numQuotes;
                line[customersDatapoints.get(lastQuoteIndex).length + 1] = lastPlan;
                line[customersDatapoints.get(lastQuoteIndex).length + 2] = nextToLastPlan;
                line[customersDatapoints.get(lastQuoteIndex).length + 3] = soldPlanString;
                
                // mark missing values with ?
                for ( int i = 0; i < line.length; i++ ) {
                    // Runs before the time conversion, so a missing time is already "?" when the
                    // next block checks it.
                    if ( line[i].equals("") || line[i].equals("NA") ) {
                        line[i] = "?";
                    }
                }
                // convert time to minutes
                String timeString = line[4];
                // Converts "H:MM" to minutes in the same way as getTime. For example, "8:05"
                // becomes 485.
                if ( !timeString.equals("?") ) {
                    int hour = Integer.parseInt(timeString.substring(0, timeString.indexOf(":")));
                    int minute = Integer.parseInt(timeString.substring(timeString.indexOf(":") + 1));
                    line[4] = Integer.toString(hour * 60 + minute);
                }
                
                w.writeNext(line);
            }
            
            addStats(customersDatapoints);
        }
        
        w.close();
    }
    
    private static void mostRejectedQuotes() throws IOException {
        // As with the writer, (char) 0 turns off quote handling, so each field is taken as plain
        // text between commas.
        CSVReader r = new CSVReader(new BufferedReader(new FileReader(BASE_DIR + "train.csv")), ',', (char) 0);
        List<String[]> allTrainDatapoints = r.readAll();
        r.close();
        
        // Starts from the middle row and moves forward to the next row whose record_type column is
        // "1". That row is the purchase ending a customer's history.
        int cvBreakpoint = allTrainDatapoints.size() / 2;
        String recordType = allTrainDatapoints.get(cvBreakpoint)[2];
        // advance to the next row with record type 1
        while ( !recordType.equals("1") ) {
            cvBreakpoint++;
            recordType = allTrainDatapoints.get(cvBreakpoint)[2];
        }
        // Splitting just after the purchase row keeps each customer's rows in one half. If no such
        // row exists after the midpoint, get runs past the end and throws.
        cvBreakpoint++; // split right after that row
        
        // Only the first half still contains the header row, so header is true here and false for
        // the second half.
        HashMap<String, List<String[]>> trainDatapointsPerCustomer = getDatapointsPerCustomer(allTrainDatapoints.subList(0, cvBreakpoint), true);
        getStats(trainDatapointsPerCustomer);
        
        // Both writers leave the stats as they found them, since each customer is removed and then
        // re-added. writeArff therefore starts from the same counts as writeCSV.
        writeCSV(trainDatapointsPerCustomer, "train_munged.csv");
        writeArff(trainDatapointsPerCustomer, "train_munged.arff");
        
        HashMap<String, List<String[]>> cvDatapointsPerCustomer = getDatapointsPerCustomer(allTrainDatapoints.subList(cvBreakpoint, allTrainDatapoints.size()), false);
        // The cross-validation features come from stats over the cross-validation customers
        // themselves, not from the training half.
        getStats(cvDatapointsPerCustomer);
        
        writeCSV(cvDatapointsPerCustomer, "cv_munged.csv");
        writeArff(cvDatapointsPerCustomer, "cv_munged.arff");
    }
    
    public static void main(String[] args) throws IOException {
        mostRejectedQuotes();
    }

}
