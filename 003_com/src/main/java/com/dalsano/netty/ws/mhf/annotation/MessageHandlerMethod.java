package com.dalsano.netty.ws.mhf.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Method-level annotation marking a message handler method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageHandlerMethod {

}
