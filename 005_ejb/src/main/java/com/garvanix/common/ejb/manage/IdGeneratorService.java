package com.garvanix.common.ejb.manage;

public interface IdGeneratorService {
public String getNextId(String type);
	public void refresh();
}
