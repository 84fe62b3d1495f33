/*
 * Remote interface listing category names and the books in each category.
 */
package com.garvanix.common.remote.comtest;

public interface IBookCatagoryService {

    public  String[] getAllCatagories();

    public SimpleBook[] getBooksByCatagory(String catagoryName);

}
