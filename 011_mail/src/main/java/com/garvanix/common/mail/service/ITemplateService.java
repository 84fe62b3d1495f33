/*
 * Declares three methods turning an object and content into a string, plus two string getters.
 */
package com.garvanix.common.mail.service;

/**
 *	邮件模板处理
 */
public interface ITemplateService {

    String convert(Object obj,String content);

    String convert1(Object obj,String content);

    String convert2(Object obj,String content);

    String GetShowType();

    String GetShowType1();

}
