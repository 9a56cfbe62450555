/*
 * Checked exception with no members of its own.
 */
package net.elnolor.replica.services;

public class IssueManagerServiceException extends Exception {

}
