/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.norrifen.adapters.mqadapter.exception;

public class TerminationException extends Exception {

}
