/*
 * An immutable key whose equals and hashCode both cover class, object and host through Objects. A
 * null part therefore matches only another null. For example, two keys ("cpu", null, "h1") are
 * equal and hash alike.
 */
package com.britevio.agent;

import java.util.Objects;

/**
 * Storage key of PerfDataCollection: one perf class, object and host. Object and host may be null.
 */
public class PerfObject {
  private final String m_class;
  private final String m_object;
  private final String m_host;

  public PerfObject(String className, String object, String host) {
    m_class = className;
    m_object = object;
    m_host = host;
  }

  public String getClassName() {
    return m_class;
  }

  public String getObject() {
    return m_object;
  }

  public String getHost() {
    return m_host;
  }

  @Override
  public boolean equals(Object o) {
    // Identity shortcut before the field checks.
    if (this == o) return true;
    if (!(o instanceof PerfObject)) return false;
    PerfObject other = (PerfObject) o;
    return Objects.equals(m_class, other.m_class) && Objects.equals(m_object, other.m_object)
        && Objects.equals(m_host, other.m_host);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_class, m_object, m_host);
  }
}
