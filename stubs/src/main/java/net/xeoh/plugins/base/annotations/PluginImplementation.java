/*
 * Stand-in for the JSPF plug-in framework's annotation (no registry serves JSPF): marks a class as a
 * plug-in that a loader finds by scanning the classpath.
 */
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginImplementation {
}
