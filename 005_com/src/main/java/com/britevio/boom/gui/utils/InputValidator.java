package com.britevio.boom.gui.utils;

/**
 * It is not real also input validator. It extracts integer or long 
 * value from input string. If an extraction fails or extracted values
 * is less then minimum values then corresponding method returns false.
 */
public class InputValidator {

		/**
		 * Lazily created on first call. All validation methods are static, so the instance holds
		 * no state.
		 */
		public static InputValidator m_instance = null;
		
		// Extracted values
		private static int m_integer = 0;
		/**
		 * m_integer and m_long are static and shared by every caller. Each parse overwrites them,
		 * and a failed parse leaves the previous value in place.
		 */
		private static long m_long = 0;
		
		public static String MIN = "MIN"; // default min expected value
		public static String MAX = "MAX"; // default max expected value

		// ////////////////////////////////////////////////////////////////////////////
		private InputValidator() {
		}

		// ////////////////////////////////////////////////////////////////////////////
		public static InputValidator getInstance() {
			if ( m_instance == null ) {
				m_instance = new InputValidator();
			}
			return m_instance;
		}

		// ////////////////////////////////////////////////////////////////////////////
		// INTEGER VALUES METHODS
		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract integer value.
		 * @param value input string
		 * @return true if and only if the 
		 * extraction is successful
		 */
		public static boolean validateInteger(String value) {
			try {
				// parseInt throws NumberFormatException for null, empty or padded text and for
				// values outside the int range, so "2147483648" returns false. A leading sign such
				// as "+5" is accepted.
				m_integer = Integer.parseInt(value);
			} catch ( NumberFormatException e ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract integer value.
		 * @param value input string
		 * @param minValue expected minimum value to let input valid
		 * @return true if and only if the extracted value is greater
		 * than or equal to minValue
		 */
		public static boolean validateInteger_MIN(String value, int minValue) {
			// The parse must run first, because it sets the m_integer read by the comparison.
			if ( !validateInteger(value) ) {
				return false;
			} else if ( m_integer < minValue ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract integer value.
		 * @param value input string
		 * @param maxValue expected maximum value to let input valid
		 * @return true if and only if the extracted value is less
		 * than or equal to maxValue
		 */
		public static boolean validateInteger_MAX(String value, int maxValue) {
			if ( !validateInteger(value) ) {
				return false;
			} else if ( m_integer > maxValue ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract integer value.
		 * @param value input string
		 * @param minValue expected minimum value to let input valid
		 * @param maxValue expected maximum value to let input valid
		 * @return true if and only if the extracted value is greater 
		 * than or equal to minValue and less than or equal to maxValue
		 */
		public static boolean validateInteger_MINMAX(String value, int minValue, int maxValue) {
			if ( !validateInteger(value) ) {
				return false;
			} else if ( m_integer < minValue || m_integer > maxValue ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		// LONG VALUES METHODS
		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract long value.
		 * @param value input string
		 * @return true if and only if the 
		 * extraction is successful
		 */
		public static boolean validateLong(String value) {
			try {
				// Same rules as validateInteger, but with the long range, so "2147483648" passes
				// here.
				m_long = Long.parseLong(value);
			} catch ( NumberFormatException e ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract long value.
		 * @param value input string
		 * @param minValue expected minimum value to let input valid
		 * @return true if and only if the extracted value is greater
		 * than or equal to minValue
		 */
		public static boolean validateLong_MIN(String value, long minValue) {
			if ( !validateLong(value) ) {
				return false;
			} else if ( m_long < minValue ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract long value.
		 * @param value input string
		 * @param maxValue expected maximum value to let input valid
		 * @return true if and only if the extracted value is less
		 * than or equal to maxValue
		 */
		public static boolean validateLong_MAX(String value, long maxValue) {
			if ( !validateLong(value) ) {
				return false;
			} else if ( m_long > maxValue ) {
				return false;
			}
			return true;
		}

		// ////////////////////////////////////////////////////////////////////////////
		/**
		 * Loads input string and extract long value.
		 * @param value input string
		 * @param minValue expected minimum value to let input valid
		 * @param maxValue expected maximum value to let input valid
		 * @return true if and only if the extracted value is greater 
		 * than or equal to minValue and less than or equal to maxValue
		 */
		public static boolean validateLong_MINMAX(String value, long minValue, long maxValue) {
			if ( !validateLong(value) ) {
				return false;
			} else if ( m_long < minValue || m_long > maxValue ) {
				return false;
			}
			return true;
		}
	}
