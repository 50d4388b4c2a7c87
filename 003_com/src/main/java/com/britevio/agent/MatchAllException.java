/*
 * Checked exception type that adds no members to Exception.
 */
package com.britevio.agent;

public class MatchAllException extends Exception {

}
