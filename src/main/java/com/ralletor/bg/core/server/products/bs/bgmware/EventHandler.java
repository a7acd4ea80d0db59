/*
 * Marker annotation kept at runtime, so EventBusService can find subscriber methods by reflection.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

}
