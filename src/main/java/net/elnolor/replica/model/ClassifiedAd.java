/*
 * Holds one classified ad; its fields start empty rather than null.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;

public class ClassifiedAd {

    public String adnumber = "";
    public String description = "";
    public ArrayList<String> imageUrls = new ArrayList<String>();

}
