/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvefen.common.bean;

public class AssociateListBeanHelper {
}
