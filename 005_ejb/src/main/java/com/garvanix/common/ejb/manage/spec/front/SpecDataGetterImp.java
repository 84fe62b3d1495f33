package com.garvanix.common.ejb.manage.spec.front;

import com.garvanix.common.annotations.es.EasyService;

import java.util.Map;

@EasyService
public class SpecDataGetterImp implements  ISpecDataGetter {
    @Override
    public Map<String, Object> getSpecData(String specDataName, String lang) {
        return null;
    }

    @Override
    public Map<String, Object> getSpecData(String specDataName) {
        return null;
    }
}
