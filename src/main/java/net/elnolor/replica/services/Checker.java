/*
 * One test on a command, used by CommandManager to pick matching waiting or running commands.
 */
package net.elnolor.replica.services;

public interface Checker<T>{
    public boolean check(T command);
}
