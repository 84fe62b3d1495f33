package com.garvanix.common.xml;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.FieldStyleType;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Contract for turning XML documents into instances of a target class and writing objects back out
 * as XML, with overloads for URL, stream and string sources.
 */
public interface IEasyObjectXMLTransformer {

	/**
	 * Parses the document at url into a targetClz instance; any parsing failure reaches the caller
	 * as XMLParseException.
	 */
	public <T> T parse(URL url, Class<T> targetClz) throws XMLParseException;
	/**
	 * Same mapping, read from an already open stream.
	 */
	public <T> T parse(InputStream inputStream, Class<T> targetClz) throws XMLParseException;
	/**
	 * Same mapping, for XML already held in memory as a string.
	 */
	public <T> T parse(String xmlString, Class<T> targetClz) throws XMLParseException;
	/**
	 * 
	 * @param inputStream
	 * @param targetClz
	 * @param collectionStyle can be CollectionStyleType.OneTagForEach(<root><items><item>something</item><item>something2</item><item>something3</item></items></root>) or CollectionStyleType.TagPerUnit(<root><items>something</items><items>something2</items><items>something3</items></root>)
	 * @param fieldStyle can be FieldStyleType.tag(<root><name>mike</name><age>30</age></root>) or FieldStyleType.attribute() (<root name="mike age=30"></root>)
	 * @param <T>
	 * @throws XMLParseException
	 */
	public <T> T parse(InputStream inputStream, Class<T> targetClz, CollectionStyleType collectionStyle, FieldStyleType fieldStyle) throws XMLParseException;
	
	/**
	 * Each ClassInfo is namespace aware, all you've to do in the xml is set specific ns:xxx="http://......" to specific object
	 * In case of Java, different package may have the same class name, it's hard to distinguish the same Tag to different Class type.
	 * I use xmlns for this purpose.
	 * For example:
	 * Here is a <b> which is <r2:b> from ns http://www.b.com .
	 * There is another <b> which is <r1:b> from ns: http://www.a.com.
	 * <?xml version="1.0" encoding="UTF-8" ?>
	 * <r1 xmlns:r1="http://www.a.com" xmlns:r2="http://www.b.com>
	 * <root>
	 * 	<r2:b></r2:b>
	 * 	<r1:b></r1:b>
	 * </root>
	 * </r1>
	 * 
	 * @param inputStream
	 * @param targetClz
	 * @param ns
	 * @param <T>
	 * @throws XMLParseException
	 */
	public <T> T parse(InputStream inputStream, Class<T> targetClz, XMLMappingInfo ns) throws XMLParseException;
	
	/**
	 * Each ClassInfo is namespace aware, all you've to do in the xml is set specific ns:xxx="http://......" to specific object
	 * In case of Java, different package may have the same class name, it's hard to distinguish the same Tag to different Class type.
	 * I use xmlns for this purpose.
	 * For example:
	 * Here is a <b> which is <r2:b> from ns http://www.b.com .
	 * There is another <b> which is <r1:b> from ns: http://www.a.com.
	 * <?xml version="1.0" encoding="UTF-8" ?>
	 * <r1 xmlns:r1="http://www.a.com" xmlns:r2="http://www.b.com>
	 * <root>
	 * 	<r2:b></r2:b>
	 * 	<r1:b></r1:b>
	 * </root>
	 * </r1>
	 * 
	 * @param xmlString
	 * @param targetClz
	 * @param ns
	 * @param <T>
	 * @throws XMLParseException
	 */
	public <T> T parse(String xmlString, Class<T> targetClz, XMLMappingInfo ns) throws XMLParseException;
	/**
	 * URL form of the namespace-aware parse: the xmlns prefix on each tag picks which mapped class
	 * it becomes, as described for the stream overload above.
	 */
	public <T> T parse(URL url, Class<T> targetClz, XMLMappingInfo ns) throws XMLParseException;
	/**
	 * export object obj to a XML OuputStream
	 * @param obj
	 * @param objName the name of the object, will be the root tag of the XML document.
	 * @param out
	 * @param charset
	 * @param autoIndent
	 */
	public PrintStream export(Object obj, String objName, PrintStream out, String charset, boolean autoIndent);
	/**
	 * export object obj to a XML OuputStream
	 * @param obj
	 * @param objName the name of the object, will be the root tag of the XML document.
	 * @param out
	 * @param charset
	 * @param autoIndent
	 * @throws UnsupportedEncodingException
	 */
	public OutputStream export(Object obj, String objName, OutputStream out, String charset, boolean autoIndent) throws UnsupportedEncodingException;
	/**
	 * export object obj to a XML OuputStream with namespace and mapping info
	 * @param obj
	 * @param nsInfo
	 * @param mapping
	 * @param out
	 * @param flags
	 */
	public PrintStream export(Object obj, XMLNamespaceInfo nsInfo, XMLMappingInfo mapping, PrintStream out, int flags);
	/**
	 * export object obj to a XML OuputStream with namespace and mapping info
	 * @param obj
	 * @param nsInfo
	 * @param mapping
	 * @param out
	 * @param charset
	 * @param autoIndent
	 */
	public PrintStream export(Object obj, XMLNamespaceInfo nsInfo, XMLMappingInfo mapping, PrintStream out, String charset, boolean autoIndent);
	/**
	 * export object obj to a XML OuputString with namespace and mapping info
	 * @param obj
	 * @param nsInfo
	 * @param mapping
	 * @param charset
	 * @param autoIndent
	 * @throws UnsupportedEncodingException
	 */
	public String export(Object obj, XMLNamespaceInfo nsInfo, XMLMappingInfo mapping, String charset, boolean autoIndent) throws UnsupportedEncodingException;
	/**
	 * export Object as a XML string
	 * @param obj
	 * @param objName will be the root tag of the XML document.
	 * @param encode
	 * @throws UnsupportedEncodingException
	 */
	public String export(Object obj, String objName, String encode) throws UnsupportedEncodingException;
	/**
	 * export Object as a XML string
	 * @param obj
	 */
	public String export(Object obj);
}
