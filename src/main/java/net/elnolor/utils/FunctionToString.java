/*
 * Callback contract that turns a value of type T into a String.
 */
package net.elnolor.utils;

public interface FunctionToString<T> {

    public String run(T param);
}
