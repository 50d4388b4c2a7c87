package com.britevio.boom.editors;

/**
 * Document provider for files the user may only read: the editor refuses any change.
 */
public class SimpleDocumentProviderReadOnly extends SimpleDocumentProvider {

	public boolean isModifiable(Object element) {
		return false;
	}
}
