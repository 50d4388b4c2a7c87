/*
 * Process-wide singleton holding two-way maps between message type ids and classes, plus a per-id
 * flag that selects @Expose-only JSON serialization. Registration and flag changes are
 * synchronized; lookups read the maps directly.
 */
package com.dalsano.netty.ws.mhf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Klasa do mapowania id wiadomości na typy dla binarnego kodeka
 */
public class MessageTypesRepository {

    //map odpowiednikow messageTypeId do klasy wiadomości
    private final Map<Integer,Class<?>> messageTypeIdToClassMap = new HashMap<>();
    /**
     * Flag per id; an id with no entry counts as false in isOnlyExposedFieldsSerialization.
     */
    private final Map<Integer,Boolean> messageTypeToOnlyExposedFlag = new HashMap<>();
    //mapa odwrotna
    private final Map<Class<?>, Integer> classToMessageTypeMap = new HashMap<>();

    private static final MessageTypesRepository INSTANCE = new MessageTypesRepository();

    private MessageTypesRepository() {
    }

    public static MessageTypesRepository getInstance() {
        return INSTANCE;
    }

    // oznaczenie msgTypeId dla gsona tylko do analizy exposed
    public synchronized void setExposedOnlySerialization(int msgTypeId, boolean isOnlyExposedFieldsSerialization) {
        messageTypeToOnlyExposedFlag.put(msgTypeId, isOnlyExposedFieldsSerialization);
    }

    public boolean isOnlyExposedFieldsSerialization(int msgTypeId){
    	return messageTypeToOnlyExposedFlag.containsKey(msgTypeId) && messageTypeToOnlyExposedFlag.get(msgTypeId);
    }
    
    /**
     * Rejestruje typy wiadomości i ich klasy
     */
    public synchronized void registerMessageTypes(Map<Integer,Class<?>> messageTypeIdToClassMap) throws MessageTypeRegistrationException {
        //zdefensywnie rejestruj typy wiadomości na mapie przeciw niespodziewanym zderzeniom

        for (Map.Entry<Integer, Class<?>> entry : messageTypeIdToClassMap.entrySet()) {
            // Every entry is checked before anything is stored, so a batch with one conflicting id
            // leaves both maps unchanged. Registering an id again with the same class is accepted.
            Class<?> alreadyRegisteredClass = this.messageTypeIdToClassMap.get(entry.getKey());
            if (alreadyRegisteredClass != null && !alreadyRegisteredClass.equals(entry.getValue())) {
                throw new MessageTypeRegistrationException("Message with id "+entry.getKey()+" is already registered for class "+alreadyRegisteredClass.getCanonicalName()+" attempted to register "+entry.getValue()+" for this id");
            }
        }

        this.messageTypeIdToClassMap.putAll(messageTypeIdToClassMap);
        // If one class appears under several ids, the reverse map keeps whichever id is put last,
        // and getMessageType returns only that one.
        messageTypeIdToClassMap.entrySet().forEach(e -> {
            Integer integer = classToMessageTypeMap.put(e.getValue(), e.getKey());
        }
        );
    }

    /**
     * Exact class match: a subclass of a registered class returns null unless it is registered
     * itself.
     */
    public Integer getMessageType(Class<?> clazz) {
        return classToMessageTypeMap.get(clazz);
    }

    public Class<?> getMessageClass(Integer messageType) {
        return messageTypeIdToClassMap.get(messageType);
    }

    /**
     * Returns the map's live key view, so it reflects later registrations.
     */
    public Set<Integer> getRegisteredMessageTypes() {
        return messageTypeIdToClassMap.keySet();
    }
}
