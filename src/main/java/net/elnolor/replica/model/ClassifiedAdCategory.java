/*
 * Holds one classified-ad category; its fields start empty or zero.
 */
package net.elnolor.replica.model;

public class ClassifiedAdCategory {

    public String name = "";
    public String imageUrl = "";
    public int count = 0;

}
