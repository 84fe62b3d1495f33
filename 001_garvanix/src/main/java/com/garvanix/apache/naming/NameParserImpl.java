/*
 * Parses every name string as a JNDI CompositeName, which splits it into components at slashes,
 * whatever context requested the parse.
 */
package com.garvanix.apache.naming;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class NameParserImpl implements NameParser {

    @Override
    public Name parse(String name) throws NamingException {
        return new CompositeName(name);
    }
}
