/*
 * A runtime method annotation carrying an int value that defaults to -1, readable through
 * reflection.
 */
package com.melletro.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface VBindClick {
    int value()default  -1;
}
