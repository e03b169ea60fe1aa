// Stand-in for com.maxlabmobile.classifier.SpamClassifier (not served): a naive-Bayes spam
// classifier. It learns which words show up in spam and in ham texts, and scores a text by the
// most telling of its words (Graham's "A Plan for Spam", with Robinson's weighting of rare words).
package com.maxlabmobile.classifier;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpamClassifier {

    private static final int MOST_TELLING = 15;
    // Robinson's weight of the neutral guess 0.5 against a word's few sightings.
    private static final double STRENGTH = 1.0;

    // Number of texts each word was seen in.
    private final Map<String, Integer> spamWords = new HashMap<String, Integer>();
    private final Map<String, Integer> hamWords = new HashMap<String, Integer>();
    private int spamTexts;
    private int hamTexts;
    // P(spam | word), made by finishTraining.
    private Map<String, Double> spamProbability = new HashMap<String, Double>();

    public SpamClassifier() {
    }

    public void reset() {
        spamWords.clear();
        hamWords.clear();
        spamTexts = 0;
        hamTexts = 0;
        spamProbability = new HashMap<String, Double>();
    }

    public void trainSpam(Reader reader) throws IOException {
        count(words(reader), spamWords);
        spamTexts += 1;
    }

    public void trainHam(Reader reader) throws IOException {
        count(words(reader), hamWords);
        hamTexts += 1;
    }

    /** Works out each word's spam probability from what was trained since the last reset. */
    public void finishTraining() {
        Set<String> all = new HashSet<String>(spamWords.keySet());
        all.addAll(hamWords.keySet());
        Map<String, Double> probabilities = new HashMap<String, Double>();
        for (String word : all) {
            int inSpam = get(spamWords, word);
            int inHam = get(hamWords, word);
            double spamRate = spamTexts == 0 ? 0 : Math.min(1.0, (double) inSpam / spamTexts);
            double hamRate = hamTexts == 0 ? 0 : Math.min(1.0, (double) inHam / hamTexts);
            double p = spamRate / (spamRate + hamRate);
            int seen = inSpam + inHam;
            p = (STRENGTH * 0.5 + seen * p) / (STRENGTH + seen);
            probabilities.put(word, Math.max(0.01, Math.min(0.99, p)));
        }
        spamProbability = probabilities;
    }

    /** The probability that the text is spam, 0 to 1; 0.5 when none of its words are known. */
    public double classify(Reader reader) throws IOException {
        List<Double> known = new ArrayList<Double>();
        for (String word : words(reader)) {
            Double p = spamProbability.get(word);
            if (p != null) {
                known.add(p);
            }
        }
        Collections.sort(known, new Comparator<Double>() {
            @Override
            public int compare(Double a, Double b) {
                return Double.compare(Math.abs(b - 0.5), Math.abs(a - 0.5));
            }
        });
        // P = prod(p) / (prod(p) + prod(1 - p)), summed as logs.
        double logHamOverSpam = 0;
        for (int i = 0; i < known.size() && i < MOST_TELLING; i++) {
            double p = known.get(i);
            logHamOverSpam += Math.log(1 - p) - Math.log(p);
        }
        return 1.0 / (1.0 + Math.exp(logHamOverSpam));
    }

    private static void count(Set<String> words, Map<String, Integer> counts) {
        for (String word : words) {
            counts.put(word, get(counts, word) + 1);
        }
    }

    private static int get(Map<String, Integer> counts, String word) {
        Integer n = counts.get(word);
        return n == null ? 0 : n;
    }

    /** The distinct words of a text: runs of letters, digits, '$', '-' and apostrophes. */
    private static Set<String> words(Reader reader) throws IOException {
        Set<String> words = new HashSet<String>();
        StringBuilder word = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            char ch = (char) c;
            if (Character.isLetterOrDigit(ch) || Character.getType(ch) == Character.NON_SPACING_MARK
                    || ch == '$' || ch == '-' || ch == '\'' || ch == '\u2019') {
                word.append(ch);
            } else if (word.length() > 0) {
                words.add(word.toString().toLowerCase(Locale.ROOT));
                word.setLength(0);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString().toLowerCase(Locale.ROOT));
        }
        return words;
    }
}
