/*
 * Data-binding variable ids, which DataBinderMapperImpl maps back to these same names.
 */
package com.belvonor.cloudphone;

public class BR {
  public static final int _all = 0;

  public static final int dialog = 1;
}
