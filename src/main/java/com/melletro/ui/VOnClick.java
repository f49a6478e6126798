/*
 * A runtime method annotation whose String value has no default, so every use must supply it.
 */
package com.melletro.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface VOnClick {
    String value();
}
