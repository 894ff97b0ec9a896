/*
 * Stand-in for the JSPF plug-in framework's annotation (no registry serves JSPF): marks the method
 * the loader calls when the plug-in is shut down.
 */
package net.xeoh.plugins.base.annotations.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Shutdown {
}
