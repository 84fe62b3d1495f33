/*
 * Book value with public name and thumb fields, set by the constructor.
 */
package com.garvanix.common.remote.comtest;

public class SimpleBook {
    public String name;
    public String thumb;

    public SimpleBook(String name,String thumb) {
        this.name=name;
        this.thumb=thumb;
    }
}
