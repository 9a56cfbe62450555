/*
 * Holds a named link's URL and path, each defaulting to empty.
 */
package net.elnolor.replica.model;

public class CustomLink {

	public String name = "";
	public String url = "";
	public String path = "";

}
