/*
 * Scans handler objects for methods annotated with MessageHandlerMethod and keys each one by the
 * message type id that MessageTypesRepository assigns to its first parameter's class. Methods
 * whose parameter is MessageBase itself go under a catch-all key instead. handle calls every
 * invoker for the message's id, then every catch-all invoker, and reports whether any existed.
 * Because ids come from the shared repository, message classes must be registered there before
 * registerHandler runs, or their methods are skipped.
 */
package com.dalsano.netty.ws.mhf;

import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import io.netty.channel.Channel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Przekazuje wiadomości do metod oznaczonych {@link MessageHandlerMethod} według messageTypeId.
 */
public class MessageTypeHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageTypeHandler.class);

    /**
     * Map key for handlers that take MessageBase itself; handle looks it up for every message in
     * addition to the message's own id.
     */
    private static final int CATCH_ALL_MESSAGE_ID = 0;

    //messageTypeId -> metody obsługi
    private Map<Integer, List<MessageHandlerMethodInvoker>> messageTypeIdToHandlerMethodMap = new HashMap<>();

    // msgtypeid obsługiwane przez dedykowane metody
    private Set<Integer> messageTypeHandledExplicitly = new HashSet<>();
    private String logTag = "";

    public MessageTypeHandler(final String logTag) {
        this.logTag = logTag;
    }

    public boolean registerHandler(final Object handler) {
        boolean registered = false;
        final MessageTypesRepository messageTypesRepository = MessageTypesRepository.getInstance();

        final List<Method> candidateMethods = new ArrayList<>();
        final Set<String> seenSignatures = new HashSet<>();
        // Walks from the handler's class up through its superclasses, so inherited annotated
        // methods are found too; getDeclaredMethods includes non-public ones, which the invoker
        // makes accessible.
        for(Class<?> currentClass = handler.getClass(); currentClass!=null; currentClass = currentClass.getSuperclass()) {
            // metody zadeklarowane w klasie i jej nadklasach; metoda z adnotacją nadpisana w podklasie
            // metodą z adnotacją jest pomijana
            for (Method declared : currentClass.getDeclaredMethods()) {
                String signature = declared.getName() + Arrays.toString(declared.getParameterTypes());
                // Because of short-circuiting, a signature is recorded only for non-private
                // annotated methods. An override without the annotation therefore does not hide an
                // annotated superclass method, and a private annotated method is always kept.
                if (Modifier.isPrivate(declared.getModifiers()) || !declared.isAnnotationPresent(MessageHandlerMethod.class)
                        || seenSignatures.add(signature)) {
                    candidateMethods.add(declared);
                }
            }
        }
        final List<Method> methods = candidateMethods.stream()
            .filter(method1 -> method1.isAnnotationPresent(MessageHandlerMethod.class)) // tylko metody z adnotacją
            .filter(method1 -> method1.getParameterCount() == 1 ||  method1.getParameterCount() == 2) //parametr albo wiadomość, albo wiadomość i kanał
            .collect(Collectors.toList());


        for (Method method : methods) {
            // isAssignableFrom accepts any MessageBase subtype, but the id lookup below needs the
            // exact registered class.
            boolean messageParamOk = method.getParameterCount() > 0 && MessageBase.class.isAssignableFrom(method.getParameterTypes()[0]); // isAssignableFrom - sprawdzi dziecko i ojca
            // A two-parameter method whose second parameter is not a Channel is still registered,
            // but is invoked with the message only.
            boolean channelParamOk = method.getParameterCount() == 2 && Channel.class.isAssignableFrom(method.getParameterTypes()[1]);
            if (messageParamOk) {
                final Class<?> msgClass = method.getParameterTypes()[0];
                Integer messageTypeId = messageTypesRepository.getMessageType(msgClass);
                // MessageBase becomes the catch-all only when it has no id of its own. A parameter
                // class without a registered id matches neither branch, so its method is skipped
                // without a log and does not count toward the result.
                if (messageTypeId == null && MessageBase.class.equals(msgClass)) {
                    // handler dla wszystkich wiadomości
                    List<MessageHandlerMethodInvoker> handlers = messageTypeIdToHandlerMethodMap.computeIfAbsent(CATCH_ALL_MESSAGE_ID, m -> new ArrayList<>());
                    handlers.add(new MessageHandlerMethodInvoker(handler, method, channelParamOk));
                    
                    LOGGER.debug("MessageBase handler registered");
                    registered = true;
                    
                } else if (messageTypeId != null) {
                    List<MessageHandlerMethodInvoker> handlers = messageTypeIdToHandlerMethodMap.computeIfAbsent(messageTypeId, m -> new ArrayList<>());
                    handlers.add(new MessageHandlerMethodInvoker(handler, method, channelParamOk));
                    // Only type-specific handlers are recorded in this set; catch-all handlers are
                    // not.
                    messageTypeHandledExplicitly.add(messageTypeId);

                    LOGGER.debug("Message handler registered for messageTypeId: {} method: {}", messageTypeId, method);

                    registered = true;
                }
            }
        }

        // True if at least one method was registered, false when none qualified.
        return registered;
    }

    /**
     * Counts only type-specific handlers; a message that reaches only catch-all handlers gives
     * false.
     */
    public boolean isMessageHandledExplicitly(final MessageBase messageBase) {
        return messageTypeHandledExplicitly.contains(messageBase.getMessageTypeId());
    }

    /**
     * Przekaż dalej wiadomość do obsługi
     * @param messageBase obiekt wiadomości
     * @param channel kanał
     * @return czy obsłużono
     */
    public boolean handle(final MessageBase messageBase, final Channel channel) {
        boolean messageHandled = false;

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("{} | Received Message {}", logTag, messageBase);
        }
        // handlery dla typu wiadomości
        List<MessageHandlerMethodInvoker> invokers = messageTypeIdToHandlerMethodMap.getOrDefault(messageBase.getMessageTypeId(), Collections.emptyList());
        // Type-specific invokers run first, and catch-all ones run even when those exist. Example:
        // a message with id 5, two handlers for id 5 and one catch-all handler produce three calls
        // in that order, and handle returns true.
        messageHandled = handleMessageUsingInvokers(messageBase, channel, invokers);
        // handlery dla wszystkich wiadomości
        List<MessageHandlerMethodInvoker> catchAllInvokers =  messageTypeIdToHandlerMethodMap.getOrDefault(CATCH_ALL_MESSAGE_ID, Collections.emptyList());
        boolean catchAllHandled = handleMessageUsingInvokers(messageBase, channel, catchAllInvokers);
        // sprawdz czy obsluzyles
        messageHandled = messageHandled || catchAllHandled;
        //Jeśli nie znaleziono żadnego handlera, tylko zaloguj
        if (!messageHandled) {
            LOGGER.debug("{} Message handler not found for {}", logTag, messageBase.getClass());
        }

        return messageHandled;
    }

    /**
     *Użyj wywoływaczy do obsługi wiadomości
     * @param messageBase
     * @param channel
     * @param messageHandlerMethodInvokers
     * @return czy obsluzono
     */
    private boolean handleMessageUsingInvokers(final MessageBase messageBase, final Channel channel, final List<MessageHandlerMethodInvoker> messageHandlerMethodInvokers) {
        // "Handled" means the list was non-empty, not that the calls succeeded, since the invoker
        // logs and swallows every error.
        boolean messageHandled = false;
        if (!messageHandlerMethodInvokers.isEmpty()) {
            for (MessageHandlerMethodInvoker invoker : messageHandlerMethodInvokers) {
                invoker.invoke(messageBase, channel);
            }
            messageHandled = true;
        }
        return messageHandled;
    }

    public void registerConsumers(MessageTypeHandler handler) {
        // For an id present in both, putAll replaces this handler's list instead of appending to
        // it. The list objects are shared by both handlers afterwards.
        messageTypeIdToHandlerMethodMap.putAll(handler.messageTypeIdToHandlerMethodMap);
        messageTypeHandledExplicitly.addAll(handler.messageTypeHandledExplicitly);
    }
}
