/*
 * Logs a localized start message when the component is activated and a stop message when it is
 * deactivated, each built by formatting the localized container name into a message pattern.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.log.ILog;

import org.osgi.service.component.ComponentContext;

@EasyService(noservice=true)
public class Activator {

    @ESRef
    ILog log;
    
    @ESRef(target="(namespace=com.garvanix.common.ejb.impl)")
    I18nService i18nService;
    
    /**
     * Both injected fields must be set before this runs; if either is null, a NullPointerException
     * is thrown here.
     */
    protected void activate(ComponentContext context) {
        log.info(i18nService.getFormattedString("DataSourceService.start", new String[] {i18nService.getString("CALIS.ejbcontainer")}));
    }
    
    protected void deactivate(ComponentContext context) {
        log.info(i18nService.getFormattedString("DataSourceService.stop", new String[] {i18nService.getString("CALIS.ejbcontainer")}));
    }
}
