/*
 * A runtime field annotation carrying an int value that defaults to -1, readable through
 * reflection.
 */
package com.melletro.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface VID {
    int value() default -1;
}
