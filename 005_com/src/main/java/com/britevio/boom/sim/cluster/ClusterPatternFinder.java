/*
 * Builds one pattern string for a group of ClusterElements, keeping the text they all share and
 * putting '.*' where they differ. findPattern walks the first element's tokens in order and uses
 * findNext to locate each one in every other element, searching after that element's previous
 * match; a token is emitted only when all elements contain it. The separator helpers cut the raw
 * text between tokens out of each element's full text by token start and end positions.
 * getCommonString reduces those pieces to a shared prefix, '.*' and a shared suffix, and
 * appendIgnoringWildcard joins them so the wildcard is not repeated back to back at a join.
 */
package com.britevio.boom.sim.cluster;

import com.britevio.boom.sim.token.Token;

import java.util.ArrayList;
import java.util.List;

public class ClusterPatternFinder {

    /**
     * Marker written wherever elements differ; getCommonString inserts it and
     * appendIgnoringWildcard looks for it to drop a doubled marker.
     */
    private static String WILDCARD = ".*";

    /**
     * Returns "" for an empty list. With a single element the inner search loop never runs, so
     * every token is kept and the result reproduces that element's text, with newlines turned into
     * spaces.
     */
    public String findPattern(List<ClusterElement> elements) {
        if(elements.size() == 0) return "";

        ClusterElement pattern = elements.get(0);
        StringBuilder builder = new StringBuilder();

        // The first element drives the walk; when it has no tokens the else branch merges the
        // whole texts character by character instead.
        if(pattern.getTokens().size() > 0) {
            // Per element, the index of the token matched at the previous step; -1 means nothing
            // has matched yet, so findNext starts searching at index 0.
            List<Integer> lastStepTokenIndexes = new ArrayList<Integer>(elements.size());
            for (int i = 0; i < elements.size(); i++) {
                lastStepTokenIndexes.add(-1);
            }

            // True when the previous token was emitted, meaning every element's entry in
            // lastStepTokenIndexes points at that token, which is what getCommonSeparatorAfter
            // needs to read the separator after it.
            boolean lastTokenAppended = true;

            int patternClusterElementTokensCount = elements.get(0).getTokens().size();
            for (int currentToken = 0; currentToken < patternClusterElementTokensCount; currentToken++) {

                List<Integer> nextStepTokenIndexes = new ArrayList<Integer>(elements.size());
                // Element 0 is the pattern itself, so its matched index is simply currentToken.
                nextStepTokenIndexes.add(currentToken);

                Token token = elements.get(0).getTokens().get(currentToken);
                int nextFound;

                boolean appendWildcard = false;
                boolean appendToken = true;

                for(int i = 1; i < elements.size(); i++) {
                    int currentTokenIndex = lastStepTokenIndexes.get(i);
                    nextFound = findNext(elements.get(i), token, currentTokenIndex);

                    // A token missing from any element is dropped and covered by a wildcard; that
                    // element keeps its old index, so the next token is searched from the same
                    // place.
                    if(nextFound == -1) {
                        appendToken = false;
                        appendWildcard = true;
                    }
                    // A jump of more than one token means this element has extra tokens in
                    // between, so a wildcard is added even though the token is kept. E.g. previous
                    // index 1 and found at 4 skip tokens 2 and 3; from -1, found at 0 gives 1 and
                    // no wildcard.
                    if(nextFound - currentTokenIndex > 1) appendWildcard = true;
                    if(nextFound >= 0) {
                        nextStepTokenIndexes.add(nextFound);
                    } else {
                        nextStepTokenIndexes.add(currentTokenIndex);
                    }
                }

                // Before a wildcard that follows an emitted token, the separator after that token
                // that all elements share is written first. At the first token there is no
                // previous token, so the text before token 0 is used instead.
                if(appendWildcard && lastTokenAppended && currentToken > 0) {
                    appendIgnoringWildcard(builder, getCommonSeparatorAfter(lastStepTokenIndexes, elements));
                } else if(appendWildcard && lastTokenAppended && currentToken == 0) {
                    // Index 0 for every element selects the text before each element's first
                    // token.
                    List<Integer> temp = new ArrayList<Integer>(elements.size());
                    for(int i = 0; i < elements.size(); i++) {
                        temp.add(0);
                    }
                    appendIgnoringWildcard(builder, getCommonSeparatorBefore(temp, elements));
                }

                if(appendWildcard) {
                    appendIgnoringWildcard(builder, WILDCARD);
                }
                // The separator before the token is read at the indexes just matched in every
                // element, then the token's text is taken from the first element.
                if(appendToken) {
                    appendIgnoringWildcard(builder, getCommonSeparatorBefore(nextStepTokenIndexes, elements));
                    builder.append(elements.get(0).getTokenText(token));
                }
                lastTokenAppended = appendToken;
                // The matched indexes become the starting points for the next token's search.
                lastStepTokenIndexes = nextStepTokenIndexes;
            }

            // The merged text after each element's last token closes the pattern.
            appendIgnoringWildcard(builder, getCommonTail(elements));

        } else {
            // When the first element has no tokens, the full texts are merged directly into
            // prefix, wildcard and suffix.
            List<String> temp = new ArrayList<String>(elements.size());
            for(ClusterElement currentElement : elements) {
                temp.add(currentElement.getFullText());
            }
            builder.append(getCommonString(temp));
        }
        // Newlines are flattened to spaces so the pattern stays on one line.
        return builder.toString().replace("\n", " ");
    }

    /**
     * Returns the index of the first token equal to token strictly after startingPosition, or -1.
     * The loop stops at the last index without testing it, so that index gets its own check below.
     * E.g. for tokens [A,B,C] and token C from start 0, it stops at 2, which matches, and returns
     * 2; from start 2 the search begins past the end and gives -1.
     */
    private int findNext(ClusterElement indication, Token token, int startingPosition) {
        // start searching from next token after current one
        int foundPosition = startingPosition + 1;
        int size = indication.getTokens().size();
        while((foundPosition < size - 1) && !indication.getTokens().get(foundPosition).equals(token)) {
            foundPosition++;
        }
        if(foundPosition > size - 1) {
            foundPosition = -1;
        } else if((foundPosition == size - 1) && (!indication.getTokens().get(foundPosition).equals(token))) {
            foundPosition = -1;
        }

        return foundPosition;
    }

    /**
     * Appends suffix, but when the builder already ends with the wildcard and suffix starts with
     * it, the suffix's copy is dropped: 'a.*' plus '.*b' gives 'a.*b', not 'a.*.*b'.
     */
    private void appendIgnoringWildcard(StringBuilder builder, String suffix) {
        if(suffix.startsWith(WILDCARD)) {
            if(builder.length() >= WILDCARD.length() && builder.substring(builder.length() - WILDCARD.length()).equals(WILDCARD)) {
                builder.append(suffix.substring(WILDCARD.length()));
            } else {
                builder.append(suffix);
            }
        } else {
            builder.append(suffix);
        }
    }


    /**
     * For each element, takes the text between the end of the previous token and the start of the
     * token at its index; index 0 takes the text from the start of the full text. Negative indexes
     * add nothing, so the list can be shorter than elements.
     */
    private List<String> getSeparatorsBeforeToken(List<Integer> tokenIndexes, List<ClusterElement> elements) {
        List<String> result = new ArrayList<String>();
        for(int i = 0; i < elements.size(); i++) {
            ClusterElement indication = elements.get(i);
            int tokenIndex = tokenIndexes.get(i);
            if(tokenIndex == 0) {
                Token second = indication.getTokens().get(tokenIndex);
                result.add(indication.getFullText().substring(0, second.getStartPosition()));
            } else if(tokenIndex > 0) {
                Token first = indication.getTokens().get(tokenIndex - 1);
                Token second = indication.getTokens().get(tokenIndex);
                result.add(indication.getFullText().substring(first.getEndPosition(), second.getStartPosition()));
            }
        }
        return result;
    }

    /**
     * Takes the text from the end of the token at each index to the start of the next token, or to
     * the end of the full text for the last token. Indexes past the last token add nothing.
     */
    private List<String> getSeparatorsAfterToken(List<Integer> tokenIndexes, List<ClusterElement> elements) {
        List<String> result = new ArrayList<String>();
        for(int i = 0; i < elements.size(); i++) {
            ClusterElement indication = elements.get(i);
            int tokenIndex = tokenIndexes.get(i);
            if(tokenIndex == indication.getTokens().size() - 1) {
                Token first = indication.getTokens().get(tokenIndex);
                result.add(indication.getFullText().substring(first.getEndPosition(), indication.getFullText().length()));
            } else if(tokenIndex < indication.getTokens().size() - 1) {
                Token first = indication.getTokens().get(tokenIndex);
                Token second = indication.getTokens().get(tokenIndex + 1);
                result.add(indication.getFullText().substring(first.getEndPosition(), second.getStartPosition()));
            }
        }
        return result;
    }

    /**
     * Merges the text after each element's last token; elements without tokens are left out rather
     * than counted as empty text.
     */
    private String getCommonTail(List<ClusterElement> elements) {
        String result = "";
        List<String> separators = new ArrayList<String>(elements.size());
        for(ClusterElement indication : elements) {
            if(indication.getTokens().size() > 0) {
                separators.add(indication.getFullText().substring(indication.getTokens().get(indication.getTokens().size()-1).getEndPosition()));
            }
        }
        result = getCommonString(separators);
        return result;
    }

    /**
     * Returns "" unless every element supplied a separator, so a partial set never yields a merged
     * separator.
     */
    private String getCommonSeparatorBefore(List<Integer> tokenIndexes, List<ClusterElement> elements) {
        String result = "";
        List<String> separators = getSeparatorsBeforeToken(tokenIndexes, elements);
        if(separators.size() == elements.size()) {
            result = getCommonString(separators);
        }
        return result;
    }

    /**
     * Applies the same all-or-nothing rule as getCommonSeparatorBefore, but to the separators
     * after the token.
     */
    private String getCommonSeparatorAfter(List<Integer> tokenIndexes, List<ClusterElement> elements) {
        String result = "";
        List<String> separators = getSeparatorsAfterToken(tokenIndexes, elements);
        if(separators.size() == elements.size()) {
            result = getCommonString(separators);
        }
        return result;
    }

    /**
     * Returns the shared string when all entries are equal. Otherwise it builds the longest common
     * prefix, the wildcard, then the longest common suffix. characterProcessed caps prefix plus
     * suffix at the shortest length so they cannot overlap. E.g. ['a-b','a+b'] gives 'a.*b'; for
     * ['ab','abc'] the prefix 'ab' already uses the whole shortest length, giving 'ab.*'.
     */
    private String getCommonString(List<String> separators) {
        String commonSeparator = "";
        if(stringsAreEqual(separators)) {
            commonSeparator = separators.get(0);
        } else {
            StringBuilder builder = new StringBuilder();
            int characterProcessed = 0;
            int commonLength = getMinStringLength(separators);
            if(commonLength > 0) {
                String separator = separators.get(0);
                int currentPosition = -1;
                boolean charMatches = true;
                while((currentPosition < commonLength - 1) && charMatches) {
                    currentPosition++;
                    char currentChar = separator.charAt(currentPosition);
                    // check if current char matches to the same one in other string
                    for(int i = 0; i < separators.size() && charMatches; i++) {
                        charMatches = separators.get(i).charAt(currentPosition) == currentChar;
                    }
                    // if it matches then append it to commonSeparator
                    if(charMatches) {
                        builder.append(currentChar);
                        characterProcessed++;
                    }
                }
            }

            // add wildcard between common head and common tail
            builder.append(WILDCARD);

            if(commonLength > 0) {
                StringBuilder tailBuilder = new StringBuilder();
                String separator = separators.get(0);
                int currentPosition = -1;
                boolean charMatches = true;
                // Reads each string from its own end and stops at the first mismatch, or once
                // prefix and suffix together reach the shortest length.
                while((currentPosition < commonLength - 1) && charMatches && characterProcessed < commonLength) {
                    currentPosition++;
                    char currentChar = separator.charAt(separator.length() - 1 - currentPosition);
                    // check if current char matches to the same one in other string
                    for(int i = 0; i < separators.size() && charMatches; i++) {
                        charMatches = separators.get(i).charAt(separators.get(i).length() - 1 - currentPosition) == currentChar;
                    }
                    // if it matches then append it to commonSeparator
                    if(charMatches) {
                        tailBuilder.append(currentChar);
                        characterProcessed++;
                    }
                }
                // reverse chars and append them to the end
                builder.append(tailBuilder.reverse());
            }
            commonSeparator = builder.toString();
        }
        return commonSeparator;
    }

    /**
     * True for an empty list or a list with one item.
     */
    private boolean stringsAreEqual(List<String> list) {
        boolean result = true;
        if(list.size() > 0) {
            String first = list.get(0);
            for(int i = 1; i < list.size(); i++) {
                if(!list.get(i).equals(first)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 for an empty list, otherwise the shortest length, which bounds every charAt in
     * getCommonString.
     */
    private int getMinStringLength(List<String> list) {
        int min = 0;
        if(list.size() > 0) {
            min = list.get(0).length();
            for(int i = 1; i < list.size(); i++) {
                int currentLength = list.get(i).length();
                if(currentLength < min) min = currentLength;
            }
        }
        return min;
    }
}
