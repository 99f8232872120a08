/*
 * Empty class declaring no fields, methods or constructors of its own.
 */
package com.belvonor.cloudphone;

public class DataBindingTriggerClass {
}
