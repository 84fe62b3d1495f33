/*
 * Wraps the MBean server of an IJMXServer to list MBeans, describe them, read attributes and
 * invoke operations, taking object names as strings. Names are parsed into ObjectName on each
 * call. Blank or unparsable names give null in the attribute and invoke methods, while the info
 * queries throw ESJMXException for malformed names. Results are converted into package types
 * through MBName, MBInfo and HessianFixer. Attribute value reads, the full MBean query and MBInfo
 * queries run inside AccessController.doPrivileged; the raw MBeanInfo lookups and invoke do not.
 */
package com.garvanix.common.management.dist;

import com.garvanix.common.management.ESJMXException;
import com.garvanix.common.management.IJMXServer;
import com.garvanix.common.management.MBInfo;
import com.garvanix.common.management.MBName;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBServerQueryWrapper {

  /**
   * Taken once from the IJMXServer in the constructor and shared by every method.
   */
  MBeanServer mbServer = null;

  public MBServerQueryWrapper(IJMXServer jmxServer) {
    mbServer = jmxServer.getNativeMBeanServer();
  }

  public Map<String, List<MBName>> queryAllMBean() {
    Map<String, List<MBName>> rst = new HashMap<String, List<MBName>>();
    // A null name and a null query match every registered MBean.
    Set<ObjectInstance> ois = AccessController.doPrivileged(new PrivilegedAction<Set<ObjectInstance>>() {
      public Set<ObjectInstance> run() {
        return mbServer.queryMBeans(null, null);
      }
    });
    // Groups names by domain: for example, java.lang:type=Memory and java.lang:type=Runtime both
    // go into the list under "java.lang".
    for (ObjectInstance oi : ois) {
      String domain = oi.getObjectName().getDomain();
      if (rst.containsKey(domain)) {
        List<MBName> list = rst.get(domain);
        if (list == null) {
          list = new ArrayList<MBName>();
        }
        list.add(MBName.getInstance(oi.getObjectName()));
      } else {
        List<MBName> list = new ArrayList<MBName>();
        list.add(MBName.getInstance(oi.getObjectName()));
        rst.put(domain, list);
      }
    }

    return rst;
  }

  /**
   * Returns null when domain is blank or when both name and type are null. A blank name or type is
   * skipped, so if both are blank the key table is empty, the ObjectName constructor throws
   * MalformedObjectNameException, and this surfaces as ESJMXException. For domain "java.lang" and
   * type "Memory" the built name is java.lang:type=Memory.
   */
  public MBInfo queryMBeanInfo(String domain, String name, String type) throws ESJMXException {
    if ((domain != null) && !"".equals(domain.trim())) {
      Hashtable<String, String> table = new Hashtable<String, String>();
      if ((name == null) && (type == null)) {
        return null;
      } else {
        if ((name != null) && !"".equals(name.trim())) {
          table.put("name", name.trim());
        }
        if ((type != null) && !"".equals(type.trim())) {
          table.put("type", type.trim());
        }
      }
      ObjectName objN = null;
      try {
        objN = new ObjectName(domain, table);
        return queryMBeanInfo(objN);
      } catch (MalformedObjectNameException e) {
        throw new ESJMXException(e);
      } catch (NullPointerException e) {
        throw new ESJMXException(e);
      }
    } else {
      return null;
    }
  }

  /**
   * Parses the whole name, such as "java.lang:type=Memory"; a null name makes the ObjectName
   * constructor throw NullPointerException, which is wrapped the same way as a malformed name.
   */
  public MBInfo queryMBeanInfo(String fullName) throws ESJMXException {

    ObjectName objN = null;
    try {
      objN = new ObjectName(fullName);
      return queryMBeanInfo(objN);
    } catch (MalformedObjectNameException e) {
      throw new ESJMXException(e);
    } catch (NullPointerException e) {
      throw new ESJMXException(e);
    }

  }

  /**
   * Reads every attribute the MBean declares by collecting the names from its MBeanInfo and
   * delegating to the two-argument overload. A blank or unparsable name returns null. An unknown
   * MBean raises ESJMXException, which this method does not declare, so it passes out unchecked.
   */
  public List<Object> getAttribute(String objName) {
    if ((objName != null) && !"".equals(objName.trim())) {
      ObjectName objN = null;
      try {
        objN = new ObjectName(objName);
      } catch (Exception e) {
        // an invalid name leaves objN null
      }
      if (objN == null) {
        return null;
      }
      MBeanInfo minf = queryNativeMBeanInfo(objN);
      MBeanAttributeInfo attrs[] = minf.getAttributes();

      String[] attrns = new String[attrs.length];
      for (int i = 0; i < attrns.length; i++) {
        MBeanAttributeInfo mbai = attrs[i];
        attrns[i] = mbai.getName();
      }

      return getAttribute(objName, attrns);
    } else {
      return null;
    }
  }

  /**
   * Returns one entry per requested name, in the same order; a null array means all attributes and
   * an empty array gives an empty list.
   */
  public List<Object> getAttribute(String objName, String[] attrNames) {
    if ((objName != null) && !"".equals(objName.trim())) {
      ObjectName objN = null;
      try {
        objN = new ObjectName(objName);
      } catch (Exception e) {
        // an invalid name leaves objN null
      }
      if (objN == null) {
        return null;
      }

      if (attrNames == null) {
        return getAttribute(objName);
      } else if (attrNames.length == 0) {
        // Collections.EMPTY_LIST is immutable, so callers cannot add to this result.
        return Collections.EMPTY_LIST;
      } else {
        List<Object> rst = new ArrayList<Object>();
        Object result = null;
        for (String attrName : attrNames) {
          final ObjectName onName = objN;
          final String attrCopy = attrName;
          // A failure to read one attribute gives null at that position instead of stopping the
          // rest: for example, ["HeapMemoryUsage", "NoSuch"] yields [converted usage, null].
          result = AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
              try {
                return mbServer.getAttribute(onName, attrCopy);
              } catch (Exception e) {
                return null;
              }
            }
          });

          // Each value passes through fixHessian, which leaves null as null.
          rst.add(HessianFixer.fixHessian(result));
        }
        return rst;
      }

    } else {
      return null;
    }
  }

  /**
   * Returns null for a blank object or operation name or an unparsable object name; signatrue must
   * list the parameter class names the MBean server uses to pick the operation.
   */
  public Object invoke(String objName, String opName, Object[] params, String[] signatrue) throws ESJMXException {

    if ((objName != null) && !"".equals(objName.trim())) {

      if ((opName != null) && !"".equals(opName.trim())) {
        ObjectName objN = null;
        try {
          objN = new ObjectName(objName);
        } catch (Exception e) {
          // an invalid name leaves objN null
        }
        if (objN == null) {
          return null;
        }

        try {
          return mbServer.invoke(objN, opName, params, signatrue);
        } catch (InstanceNotFoundException e) {
          throw new ESJMXException(e);
        } catch (ReflectionException e) {
          throw new ESJMXException(e);
        } catch (MBeanException e) {
          throw new ESJMXException(e);
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * @return the parameter types of the MBean's first operation of that name whose parameters take the given ones,
   *         else the classes of the parameters
   */
  public String[] getSignature(String objName, String opName, Object[] params) throws ESJMXException {
    // A null params array is treated as no parameters.
    int n = params == null ? 0 : params.length;
    try {
      for (MBeanOperationInfo op : queryNativeMBeanInfo(new ObjectName(objName)).getOperations()) {
        if (op.getName().equals(opName) && op.getSignature().length == n) {
          String[] sig = new String[n];
          // The loop stops as soon as a parameter is rejected, which leaves sig null so the next
          // operation with the same name is tried. For example, setLevel(int) with params [Integer
          // 5] matches, because accepts("int", 5) sees java.lang.Integer, and gives ["int"].
          for (int i = 0; i < n && sig != null; i++) {
            sig[i] = op.getSignature()[i].getType();
            sig = accepts(sig[i], params[i]) ? sig : null;
          }
          if (sig != null) {
            return sig;
          }
        }
      }
    } catch (MalformedObjectNameException e) {
      throw new ESJMXException(e);
    }
    // Fallback built from the runtime classes: params [5, null] with no matching operation give
    // ["java.lang.Integer", "java.lang.Object"].
    String[] sig = new String[n];
    for (int i = 0; i < n; i++) {
      sig[i] = params[i] == null ? Object.class.getName() : params[i].getClass().getName();
    }
    return sig;
  }

  /**
   * Pairs each primitive parameter type with the wrapper class its boxed argument has.
   */
  static final String[][] PRIMITIVES = { { "boolean", "java.lang.Boolean" }, { "byte", "java.lang.Byte" },
      { "char", "java.lang.Character" }, { "short", "java.lang.Short" }, { "int", "java.lang.Integer" },
      { "long", "java.lang.Long" }, { "float", "java.lang.Float" }, { "double", "java.lang.Double" } };

  /**
   * @return whether a parameter of that type (a class name) takes the value
   */
  static boolean accepts(String type, Object value) {
    // A primitive type accepts only a non-null value of exactly its wrapper class, so a Long does
    // not pass for int.
    for (String[] p : PRIMITIVES) {
      if (p[0].equals(type)) {
        return value != null && value.getClass().getName().equals(p[1]);
      }
    }
    // Null fits any reference type.
    if (value == null) {
      return true;
    }
    try {
      // The type is loaded, without being initialized, through the value's class loader; if that
      // loader cannot see the type or the name is invalid, the value is rejected.
      return Class.forName(type, false, value.getClass().getClassLoader()).isInstance(value);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the MBean server's own MBeanInfo without the doPrivileged wrapper and wraps checked
   * lookup failures in ESJMXException.
   */
  private MBeanInfo queryNativeMBeanInfo(ObjectName objName) throws ESJMXException {
    try {
      return mbServer.getMBeanInfo(objName);
    } catch (IntrospectionException e) {
      throw new ESJMXException(e);
    } catch (InstanceNotFoundException e) {
      throw new ESJMXException(e);
    } catch (ReflectionException e) {
      throw new ESJMXException(e);
    }
  }

  /**
   * ESJMXException thrown inside run is unchecked, so doPrivileged passes it to the caller
   * unchanged.
   */
  private MBInfo queryMBeanInfo(final ObjectName objName) throws ESJMXException {
    return AccessController.doPrivileged(new PrivilegedAction<MBInfo>() {
      public MBInfo run() {
        try {
          return MBInfo.getInstance(mbServer.getMBeanInfo(objName));
        } catch (IntrospectionException e) {
          throw new ESJMXException(e);
        } catch (InstanceNotFoundException e) {
          throw new ESJMXException(e);
        } catch (ReflectionException e) {
          throw new ESJMXException(e);
        }
      }
    });
  }

}
