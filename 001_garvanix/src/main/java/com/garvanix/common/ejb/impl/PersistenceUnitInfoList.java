package com.garvanix.common.ejb.impl;

import java.util.ArrayList;

/**
 * The persistence units of one persistence.xml.
 */
public class PersistenceUnitInfoList extends ArrayList<PersistenceUnitInfoImp> {
	private static final long serialVersionUID = 1L;
}
