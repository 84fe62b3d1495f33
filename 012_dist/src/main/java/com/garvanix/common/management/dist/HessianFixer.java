/*
 * Converts values read from an MBean server into types that fixHessian's callers can serialize.
 * fixHessian checks the runtime type in a fixed order. Arrays become lists, and JMX metadata and
 * open data become the package's MB* and OpenMB* wrapper types. Types listed in candis pass
 * through unchanged, and anything else becomes its string form. Object arrays are converted
 * element by element through the same method, while primitive arrays become lists of element
 * strings.
 */
package com.garvanix.common.management.dist;

import com.garvanix.common.management.GcInfoCompositeData;
import com.garvanix.common.management.MBAttrInfo;
import com.garvanix.common.management.MBInfo;
import com.garvanix.common.management.MBName;
import com.garvanix.common.management.OpenMBCompositeData;
import com.garvanix.common.management.OpenMBCompositeDataSupport;
import com.garvanix.common.management.OpenMBTabularDataSupport;
import com.garvanix.common.server.http.HttpRequestLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfo;
import javax.management.openmbean.TabularDataSupport;

public class HessianFixer {

  /**
   * Exact classes that fixHessian leaves unchanged. Membership is tested with getClass(), so a
   * class not listed here, such as a LinkedList or TreeMap, is turned into a string even though
   * List and Map are present. Collections and maps kept here are returned as they are, and their
   * elements are not converted.
   */
  static final HashSet<Class<?>> candis = new HashSet<Class<?>>(Arrays.asList(
    byte.class, boolean.class, short.class, char.class, int.class, long.class, double.class, float.class,
    Byte.class, Boolean.class, Short.class, Character.class, Integer.class, Long.class, Double.class, Float.class,
    Collection.class, Map.class, Hashtable.class, String.class, HashMap.class, ArrayList.class, List.class,
    HttpRequestLog.class
    ));

  public static final Object[]  EMPTY_OBJ_ARRAY = {};

  /**
   * Returns null for null input and otherwise the converted value; the branches are tested in
   * order and the first match wins.
   */
  public static Object fixHessian(Object o) {

    Object result = o;
    if (result == null)
      return result;

    // Every array kind is handled in this branch and ends up as a List, or as null for an empty
    // primitive array.
    if ((result instanceof Object[]) || (result instanceof int[]) || (result instanceof long[]) || (result instanceof double[]) || (result instanceof float[])
        || (result instanceof byte[]) || (result instanceof boolean[]) || (result instanceof short[]) || (result instanceof char[])) {
      List<Object> rst = null;

      // Object arrays recurse, so nested arrays and JMX types inside them are converted too; an
      // empty Object array gives an empty list.
      if (result instanceof Object[]) {
        Object[] objs = (Object[]) result;
        rst = new ArrayList<Object>(objs.length);
        for (int i = 0; i < objs.length; i++) {
          rst.add(fixHessian(objs[i]));
        }
      } else {
        // Primitive arrays are printed with Arrays.toString and split back into element strings,
        // so the list holds Strings rather than numbers: int[]{1, 2} prints as "[1, 2]", the
        // brackets are cut to give "1, 2", and the trimmed tokens are "1" and "2".
        Class<?> arrayType = result.getClass();
        String text = "";
        if (arrayType.equals(byte[].class)) {
          text = Arrays.toString((byte[]) result);
        } else if (arrayType.equals(boolean[].class)) {
          text = Arrays.toString((boolean[]) result);
        } else if (arrayType.equals(short[].class)) {
          text = Arrays.toString((short[]) result);
        } else if (arrayType.equals(char[].class)) {
          text = Arrays.toString((char[]) result);
        } else if (arrayType.equals(int[].class)) {
          text = Arrays.toString((int[]) result);
        } else if (arrayType.equals(long[].class)) {
          text = Arrays.toString((long[]) result);
        } else if (arrayType.equals(double[].class)) {
          text = Arrays.toString((double[]) result);
        } else if (arrayType.equals(float[].class)) {
          text = Arrays.toString((float[]) result);
        }

        // An empty primitive array prints as "[]", which leaves empty text, so rst is never
        // created and null is returned.
        text = text.substring(1, text.length() - 1);
        if ((text != null) && !"".equals(text.trim())) {
          StringTokenizer st = new StringTokenizer(text, ",", false);
          int len = st.countTokens();
          rst = new ArrayList<Object>(len);
          while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            rst.add(token);
          }
        }
      }
      result = rst;
    } else {
      // Checked before MBeanInfo, so open MBean info is rebuilt through setters from its
      // attributes, operations and class name instead of going through MBInfo.getInstance.
      if (result instanceof OpenMBeanInfo) {
        OpenMBeanInfo oMb = (OpenMBeanInfo) result;
        MBInfo mb = new MBInfo();
        mb.setAttributes(oMb.getAttributes());
        mb.setOperations(oMb.getOperations());
        mb.setClassName(oMb.getClassName());
        result = mb;
      } else if (result instanceof CompositeDataSupport) {
        result = OpenMBCompositeData.getInstance((CompositeDataSupport) result);
      } else if (result.getClass().getCanonicalName().equals("sun.management.GcInfoCompositeData")
          || result.getClass().getName().equals("com.sun.management.internal.GcInfoCompositeData")) {
        // Reached for objects of either of the two GC info class names tested above; because this
        // test comes after the CompositeDataSupport test, such an object that is also a
        // CompositeDataSupport is handled by the earlier branch.
        result = GcInfoCompositeData.getInstance(result);
      } else if (result instanceof OpenMBeanConstructorInfoSupport) {
        result = OpenMBCompositeDataSupport.getInstance((OpenMBeanConstructorInfoSupport) result);
      } else if (result instanceof TabularDataSupport) {
        result = OpenMBTabularDataSupport.getInstance((TabularDataSupport) result);
      } else if (result instanceof MBeanInfo) {
        result = MBInfo.getInstance((MBeanInfo) result);
      } else if (result instanceof ObjectName) {
        result = MBName.getInstance((ObjectName) result);
      } else if (result instanceof MBeanAttributeInfo) {
        result = MBAttrInfo.getInstance((MBeanAttributeInfo) result);
      } else if (result instanceof MBeanOperationInfo) {
        // MBeanAttributeInfo and MBeanOperationInfo are unrelated types, so the order of these two
        // tests does not change the result.
        result = MBAttrInfo.getInstance((MBeanOperationInfo) result);
      } else if (!candis.contains(result.getClass())) {
        // types Hessian cannot serialize are sent as their string form
        result = String.valueOf(o);
      }

    }

    return result;
  }
}
