/*
 * Holds a name and a value of type T, both fixed at construction. Neither is checked for null.
 */
package com.britevio.shared.utils;

/**
 * A name with a value.
 */
public class NameValue<T> {

	private final String m_name;
	private final T m_value;

	public NameValue(String name, T value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public T getValue() {
		return m_value;
	}
}
