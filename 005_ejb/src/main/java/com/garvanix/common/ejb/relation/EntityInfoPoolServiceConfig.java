/*
 * Holds the list of unit names for UI-info export, read from XML where each entry is a "unit"
 * child element; the getter and setter share one list.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

public class EntityInfoPoolServiceConfig {
    List<String> exportUIInfoUnitList = new ArrayList<String>();

    @XMLMapping(childTag = "unit")
    public List<String> getExportUIInfoUnitList() {
        return exportUIInfoUnitList;
    }

    public void setExportUIInfoUnitList(List<String> exportUIInfoUnitList) {
        this.exportUIInfoUnitList = exportUIInfoUnitList;
    }
}
