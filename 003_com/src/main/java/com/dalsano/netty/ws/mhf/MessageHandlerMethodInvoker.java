/*
 * Binds one reflected handler method to its target object and calls it for a message, passing the
 * channel as a second argument only when the method was registered as taking one. Every failure
 * during the call, including exceptions thrown by the handler itself, is logged and swallowed, so
 * one failing handler does not stop other handlers or the caller.
 */
package com.dalsano.netty.ws.mhf;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wywołuje metodę obsługi wiadomości na obiekcie handlera.
 *
 */
public class MessageHandlerMethodInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandlerMethodInvoker.class);

    private Object handlerObject;
    private Method method;
    /**
     * True when the method's second parameter accepts a Channel; invoke uses it to choose between
     * passing one argument and two.
     */
    private boolean channelParameterPresent;

    public MessageHandlerMethodInvoker(final Object handlerObject, final Method method, final boolean channelParameterPresent) {
        this.handlerObject = handlerObject;
        this.method = method;
        try {
            // Allows calls to non-public methods. If the platform refuses, the refusal is only
            // logged, and invoke may then fail with IllegalAccessException, which is logged there.
            method.setAccessible(true);
        } catch (RuntimeException e) {
            LOGGER.debug("Could not make handler method accessible: {}", method, e);
        }
        this.channelParameterPresent = channelParameterPresent;
    }

    public void invoke(final MessageBase messageBase, final Channel channel) {
        try {
            if (channelParameterPresent) {
                method.invoke(handlerObject, messageBase, channel);
            } else {
                method.invoke(handlerObject, messageBase);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOGGER.warn("Could not invoke handler method", e);
        } catch(IllegalArgumentException ex) {
            //Typ parametru metody nie pasuje do wiadomości.
            LOGGER.warn("Could not invoke message handler. Probably messageId clash. Message {}, handlerMethod {}", messageBase, method, ex);
        } catch(Exception e) {
            LOGGER.warn("Could not invoke message handler. Message {}, handlerMethod {}",messageBase, method, e);
            // nie wyrzucamy dalej
        }
    }

    public Object getHandlerObject() {
        return handlerObject;
    }

    @Override
    public String toString() {
        return "MessageHandlerMethodInvoker{" +
            "handlerObject=" + handlerObject +
            ", method=" + method +
            ", channelParameterPresent=" + channelParameterPresent +
            '}';
    }
}
