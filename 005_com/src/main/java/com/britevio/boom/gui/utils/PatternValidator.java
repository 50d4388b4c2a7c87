package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.log.RTLogger;
import com.britevio.shared.PatternB;
import com.britevio.shared.exceptions.PolicyException;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

/**
* PatternValidator
*/
public class PatternValidator {

    /**
     * Type selector for validatePattern, compared with equals(); any other value makes
     * validatePattern return false without touching the stored pattern or object.
     */
    public static String JAVA = "Java";
    public static String SIMPLIFIED = "Simplified";

    private String      m_patternStr = "";
    private PatternB    m_patternObj = null;

    public PatternValidator() {
    }

    /**
    * Validate java or simplified pattern.
    *
    * @param String type defines if the java or simplified pattern, given in the StyledText, should be validated.
    * @param StyledText patternInputField StyledText element
    * @return boolean true if pattern validator was successful. Otherwise false.
    */
    public boolean validatePattern(String type, StyledText patternInputField) {
        boolean valid = false;
        boolean validatorOk = false;
        // Surrounding whitespace is trimmed off, so it is neither validated nor stored, and the
        // highlight length below counts only the trimmed text.
        String  pattern = patternInputField.getText().trim() + "";
        PatternB patternObj = null;

        if (pattern == null) {
            pattern = "";
        }

        int patternLength = pattern.length();
        int textOffset = patternInputField.getText().indexOf(pattern);

        if (type.equals(JAVA)) {
            // Java

            m_patternStr = ".*";

            try {
                // Java patterns reach PatternB with a "java=" prefix, added only when missing so
                // it is never doubled, e.g. "a.*b" is passed as "java=a.*b".
                if (pattern.startsWith("java=")) {
                    patternObj = PatternB.getPattern(pattern);
                } else {
                    patternObj = PatternB.getPattern("java=" + pattern);
                }

                validatorOk = true;

            } catch (PolicyException pe) {} // pattern is invalid, do not log an exception here

        } else if (type.equals(SIMPLIFIED)) {
            // Simplified

            m_patternStr = "<*>";

            try {
                patternObj = PatternB.getPattern(pattern);

                validatorOk = true;

            } catch (PolicyException pe) {} // pattern is invalid, do not log an exception here
        } else {
            return false;  // Should never occur
        }

        // An empty field counts as invalid even if PatternB accepted it, so the stored pattern is
        // reset to "" and the object to null.
        if (patternLength > 0 && validatorOk) {
            valid = true;
            m_patternStr = pattern;
            m_patternObj = patternObj;

            patternInputField.setBackground(BMUI.color_light_green);

            // The whole text is first reset to black so highlights from an earlier validation do
            // not linger.
            StyleRange styleRange = new StyleRange();
            styleRange.foreground = BMUI.color_black;
            styleRange.start = textOffset;
            styleRange.length = patternLength;
            patternInputField.setStyleRange(styleRange);

            RTLogger.print(5, System.currentTimeMillis() + " = start processing styled text");
            boolean bracket=false;
            int countForBrackets=0;
            int startOfBracket = -1;
            // Colours each top-level parenthesised group light blue. An escaped "\(" is skipped, a
            // "(?:" opener is skipped only outside an open group, and an escaped "\)" is not
            // counted.
            for (int i=0; i < patternLength; i++) {
                if (pattern.charAt(i)=='(') {
                    if ((i>0 && pattern.charAt(i-1)=='\\') || (!bracket && i+2<pattern.length() && pattern.charAt(i+1)=='?' && pattern.charAt(i+2)==':')) {
                        continue;
                    }

                    if (!bracket) {
                        bracket=true;
                        startOfBracket = i;
                    }
                    countForBrackets++;
                } else if (bracket && pattern.charAt(i)==')' && pattern.charAt(i-1)!='\\') {
                    countForBrackets--;
                }

                // Worked example: "a(b(c))d" opens at 1, the count returns to 0 at index 6, giving
                // start 1 and length 6.
                if (bracket && countForBrackets==0) {
                    styleRange = new StyleRange();
                    styleRange.foreground = BMUI.color_lightblue;
                    styleRange.start = startOfBracket + textOffset;
                    styleRange.length = i+1-startOfBracket;
                    patternInputField.setStyleRange(styleRange);
                    bracket = false;
                }
            }
        } else {
            valid = false;
            m_patternStr = "";
            m_patternObj = null;

            // An invalid pattern turns the whole field to the critical colour with black text.
            patternInputField.setBackground(BMUI.color_critical);
            StyleRange styleRange = new StyleRange();
            styleRange.foreground = BMUI.color_black;
            styleRange.start = textOffset;
            styleRange.length = patternLength;
            patternInputField.setStyleRange(styleRange);
        }
        return valid;
    }
    /**
    * Validate java or simplified pattern.
    * 
    * @param String type defines if the java or simplified pattern should be validated.
    * @param String pattern contains the pattern to validate
    * @return boolean true if pattern validator was successful. Otherwise false.
    */   
    
    public boolean validatePattern(String type, String pattern_input) {
    	// Same acceptance rules as the StyledText variant but without styling; a null input is
    	// treated as empty and so is invalid, and the text is not trimmed.
    	boolean valid = false;
        boolean validatorOk = false;
        String  pattern = pattern_input;
        PatternB patternObj = null;

        if (pattern == null) {
        	pattern = "";
        }

        int patternLength = pattern.length();

        if (type.equals(JAVA)) {
            // Java

            m_patternStr = ".*";

            try {
                if (pattern.startsWith("java=")) {
                    patternObj = PatternB.getPattern(pattern);
                } else {
                    patternObj = PatternB.getPattern("java=" + pattern);
                }

                validatorOk = true;

            } catch (PolicyException pe) {} // pattern is invalid, do not log an exception here

        } else if (type.equals(SIMPLIFIED)) {
            // Simplified

            m_patternStr = "<*>";

            try {
                patternObj = PatternB.getPattern(pattern);

                validatorOk = true;

            } catch (PolicyException pe) {} // pattern is invalid, do not log an exception here
        } else {
            return false;  // Should never occur
        }

        if (patternLength > 0 && validatorOk) {
            valid = true;
            m_patternStr = pattern;
            m_patternObj = patternObj;

            RTLogger.print(5, System.currentTimeMillis() + " = start processing styled text");
            boolean bracket=false;
            int countForBrackets=0;
            int startOfBrachet = -1;
            for (int i=0; i < patternLength; i++) {
                if (pattern.charAt(i)=='(') {
                    if ((i>0 && pattern.charAt(i-1)=='\\') || (i+2<pattern.length() && pattern.charAt(i+1)=='?' && pattern.charAt(i+2)==':')) {
                        continue;
                    }

                    if (!bracket) {
                        bracket=true;
                        startOfBrachet = i;
                    }
                    countForBrackets++;
                } else if (bracket && pattern.charAt(i)==')') {
                    countForBrackets--;
                }
            }
        } else {
            valid = false;
            m_patternStr = "";
            m_patternObj = null;
        }
        return valid;
    }
    
    /**
    * Returns the PatternB object for further processing
    *
    * @return PatternB PatternB object
    */
    public PatternB getPatternObj() {
        // Null until a successful validation, and reset to null by every failed one.
        return m_patternObj;
    }

    /**
    * Returns the pattern String.
    *
    * @return String pattern String
    */
    public String getPatternStr() {
        return m_patternStr;
    }
}
