/*
 * Exposes JMX querying as a service, with each method forwarding to an MBServerQueryWrapper built
 * around the injected JMX server. The wrapper is only created in activate, so the injected
 * references must be set and activate must run before any query method; until then queryWrapper is
 * null and calls fail with NullPointerException.
 */
package com.garvanix.common.management.dist;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.log.ILog;
import com.garvanix.common.management.ESJMXException;
import com.garvanix.common.management.IJMXQueryService;
import com.garvanix.common.management.IJMXServer;
import com.garvanix.common.management.MBInfo;
import com.garvanix.common.management.MBName;

import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

@EasyService
public class JMXQueryService implements IJMXQueryService {

  @ESRef
  ILog                        log;

  @ESRef
  IJMXServer                  jmxServer;

  MBServerQueryWrapper        queryWrapper = null;

  protected void activate(ComponentContext context) {
    queryWrapper = new MBServerQueryWrapper(jmxServer);
  }

  public Map<String, List<MBName>> queryAllMBean() {
    return queryWrapper.queryAllMBean();
  }

  public MBInfo queryMBeanInfo(String domain, String name, String type) throws ESJMXException {

    return queryWrapper.queryMBeanInfo(domain, name, type);
  }

  public MBInfo queryMBeanInfo(String fullName) throws ESJMXException {

    return queryWrapper.queryMBeanInfo(fullName);
  }

  public List<Object> getAllAttribute(String objName) {
    return queryWrapper.getAttribute(objName);
  }

  public List<Object> getAttributes(String objName, String[] attrNames) {
    return queryWrapper.getAttribute(objName, attrNames);
  }

  public Object invoke(String objName, String opName, Object[] params) throws ESJMXException {
    // The signature is resolved from the MBean's operation info before the call, so the MBean is
    // looked up twice and an unknown object name fails in getSignature first.
    return queryWrapper.invoke(objName, opName, params, queryWrapper.getSignature(objName, opName, params));
  }

}
