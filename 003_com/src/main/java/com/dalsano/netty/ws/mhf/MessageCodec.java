/*
 * Netty codec that turns outgoing strings, byte arrays and message objects into WebSocket frames,
 * and turns incoming frames back into strings or message objects. Message objects use one binary
 * layout: an int type id, then four length-prefixed UTF-8 strings (source, target, operation id,
 * JSON body), then a length-prefixed byte payload. encode and encodeMessageBaseMsg write that
 * layout, and decodeMessageBaseMsg reads it back in the same order. The shared
 * MessageTypesRepository maps ids to classes and picks the Gson variant, so types must be
 * registered there before their messages pass through. Fragments are gathered in instance fields,
 * so one instance must not see interleaved fragments from different connections.
 */
package com.dalsano.netty.ws.mhf;

import com.dalsano.netty.ws.common.WebSocketChunkedInput;
import com.dalsano.netty.ws.common.WsConstants;
import com.dalsano.netty.ws.mhf.msg.BarrelMessage;
import com.dalsano.netty.ws.mhf.msg.GsonExclusionStrategy;
import com.dalsano.netty.ws.mhf.msg.MessageBase;
import com.dalsano.netty.ws.mhf.msg.RawMessage;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kodek rozpoznający ramki jako tekst lub binarną wiadomość {@link MessageBase}
 *
 */
public class MessageCodec extends MessageToMessageCodec<WebSocketFrame, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageCodec.class);

    /**
     * Used to decode text frames and to build fragmented text output; the size checks and every
     * string in the binary layout use UTF-8 instead.
     */
    private final Charset charset;
    /**
     * Collects the content of fragmented frames until the final fragment arrives. The bytes are
     * copied in because Netty releases each incoming frame once decode returns.
     */
    private final ByteBuf continuationBuffer;
    /**
     * Set by the first fragment of a sequence and read when the final continuation arrives, since
     * continuation frames do not say whether the message is text or binary.
     */
    private boolean continuationText;
    /**
     * Writes all fields not excluded by GsonExclusionStrategy; it also reads every JSON body in
     * decode except the outer BarrelMessage object.
     */
    private final Gson gson;
    private final Gson gsonOnlyExposed;
    private MessageTypesRepository messageTypesRepository;

    /**
     * Tworzy kodek używający podanego kodowania dla ramek tekstowych.
     */
    public MessageCodec(final Charset charset) {
        this.charset        = charset;
        continuationBuffer  = Unpooled.buffer();
        messageTypesRepository = MessageTypesRepository.getInstance();

        // Both instances share the date pattern and exclusion strategy, so the two produce
        // matching output apart from the Expose filter. serializeSpecialFloatingPointValues lets
        // NaN and infinities be written instead of making toJson throw.
        gson                = new GsonBuilder().setDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'").addSerializationExclusionStrategy(new GsonExclusionStrategy()).serializeSpecialFloatingPointValues().create();
        gsonOnlyExposed     = new GsonBuilder().setDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'").addSerializationExclusionStrategy(new GsonExclusionStrategy()).excludeFieldsWithoutExposeAnnotation().serializeSpecialFloatingPointValues().create();
    }

    /**
     * Branch order matters: RawMessage is a MessageBase, so it must be tested before the general
     * MessageBase branch to keep its stored JSON from being run through Gson.
     */
    @Override
    protected void encode(final ChannelHandlerContext channelHandlerContext, final Object inputObject, final List<Object> outputObjectList) throws Exception {

        if (inputObject instanceof String) {
            final String strMsg = (String) inputObject;
            // The limit is compared with the UTF-8 byte count, not the character count; a string
            // of two-byte characters such as "ą" is twice as long in bytes as in characters.
            if (strMsg.getBytes(StandardCharsets.UTF_8).length > WsConstants.WS_MAX_FRAME_SIZE) { // 64 Kb ograniczenie dla ramki, potrzebna fragmentacja
                outputObjectList.add(new WebSocketChunkedInput(strMsg, charset));
            } else {
                outputObjectList.add(new TextWebSocketFrame(strMsg));
            }
        } else if (inputObject instanceof byte[]) {
            final byte[] byteMsg = (byte[]) inputObject;
            if (byteMsg.length > WsConstants.WS_MAX_FRAME_SIZE) { // 64 Kb ograniczenie dla ramki, potrzebna fragmentacja
                outputObjectList.add(new WebSocketChunkedInput(byteMsg));
            } else {
                // copiedBuffer copies the array, so later changes to the caller's array do not
                // alter the queued frame.
                outputObjectList.add(new BinaryWebSocketFrame(Unpooled.copiedBuffer(byteMsg)));
            }
        } else if (inputObject instanceof RawMessage) {
            final RawMessage messageBase = (RawMessage) inputObject;

            // Layout example: source "ab", empty target and operation id, no JSON and a 3-byte
            // payload give six ints (24 bytes) + 2 + 3 = 29 bytes.
            final ByteBuf buffer = Unpooled.buffer();

            buffer.writeInt(messageBase.getMessageTypeId());

            // Null strings are written as length 0, so the decoder yields an empty string; null
            // and empty look the same on the wire.
            final String sourceString = nullSafeString(messageBase.getSource());
            final byte[] source       = sourceString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(source.length);
            buffer.writeBytes(source);

            final String targetString = nullSafeString(messageBase.getTarget());
            final byte[] target       = targetString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(target.length);
            buffer.writeBytes(target);

            final String operationIdString = nullSafeString(messageBase.getOperationId());
            final byte[] operationId       = operationIdString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(operationId.length);
            buffer.writeBytes(operationId);

            // For a raw message the JSON section is its stored string, written as is with no
            // serialization.
            final String optionalHeaderString = nullSafeString(messageBase.getJsonPayload());

            final byte[] optionalHeader = optionalHeaderString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(optionalHeader.length);
            buffer.writeBytes(optionalHeader);

            // A null payload array throws here; an empty array writes length 0 and no bytes.
            final int payloadSize = messageBase.getBytesPayload().length;
            buffer.writeInt(payloadSize);
            buffer.writeBytes(Unpooled.copiedBuffer(messageBase.getBytesPayload()));

            // getBytes copies the readable bytes without moving the reader index, so buffer stays
            // intact for the small-message branch that sends it directly.
            final byte[] messageBytes = ByteBufUtil.getBytes(buffer);
            if (messageBytes.length > WsConstants.WS_MAX_FRAME_SIZE) { // 64 Kb ograniczenie dla ramki, potrzebna fragmentacja
                outputObjectList.add(new WebSocketChunkedInput(messageBytes));
            } else {
                // The frame takes over buffer itself; messageBytes served only for the size check
                // here.
                outputObjectList.add(new BinaryWebSocketFrame(buffer));
            }
        } else if (inputObject instanceof MessageBase) {
            encodeMessageBaseMsg((MessageBase) inputObject, outputObjectList);
        } else {
            // Inne obiekty przekaż dalej, zwiększając licznik referencji
            outputObjectList.add(ReferenceCountUtil.retain(inputObject));
        }
    }

    /**
     * Writes the same layout as the RawMessage branch of encode, but builds the JSON section with
     * Gson from the message object.
     */
    private void encodeMessageBaseMsg(final MessageBase messageBase, final List<Object> outputObjectList) {
        try {

            final ByteBuf buffer = Unpooled.buffer();
            final int messageTypeId = messageBase.getMessageTypeId();
            buffer.writeInt(messageTypeId);

            final String sourceString = nullSafeString(messageBase.getSource());
            final byte[] source       = sourceString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(source.length);
            buffer.writeBytes(source);

            final String targetString = nullSafeString(messageBase.getTarget());
            final byte[] target       = targetString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(target.length);
            buffer.writeBytes(target);

            final String operationIdString = nullSafeString(messageBase.getOperationId());
            final byte[] operationId       = operationIdString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(operationId.length);
            buffer.writeBytes(operationId);

            // Wybierz gsona do serializacji
            final Class<?> messageClass = messageTypesRepository.getMessageClass(messageTypeId);
            // Serialization uses the class registered for the id rather than relying on the
            // runtime class. The flag set through setExposedOnlySerialization decides between all
            // fields and @Expose fields only.
            final String jsonPayloadNullable  = messageTypesRepository.isOnlyExposedFieldsSerialization(messageTypeId) ? gsonOnlyExposed.toJson(messageBase, messageClass) : gson.toJson(messageBase, messageClass);

            final String jsonPayloadString = nullSafeString(jsonPayloadNullable);
            final byte[] jsonPayload       = jsonPayloadString.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(jsonPayload.length);
            buffer.writeBytes(jsonPayload);

            final int payloadSize = messageBase.getBytesPayload().length;
            buffer.writeInt(payloadSize);
            buffer.writeBytes(Unpooled.copiedBuffer(messageBase.getBytesPayload()));

            final byte[] messageBytes = ByteBufUtil.getBytes(buffer);
            if (messageBytes.length > WsConstants.WS_MAX_FRAME_SIZE) { // 64 Kb ograniczenie dla ramki, potrzebna fragmentacja
                outputObjectList.add(new WebSocketChunkedInput(messageBytes));
            } else {
                outputObjectList.add(new BinaryWebSocketFrame(buffer));
            }
        } catch (RuntimeException e) {
            // Logs only the class at debug level and rethrows, so the write still fails through
            // Netty's normal exception path.
            LOGGER.debug("Error encoding msg: {}", messageBase.getClass());
            throw e;
        }
    }

    /**
     * Lets every length-prefixed string section be written even when the getter returns null.
     */
    private String nullSafeString(final String text) {
        return text == null ? "" : text;
    }

    /**
     * Final text and binary frames are decoded at once; a non-final first fragment and every
     * continuation go through continuationBuffer. Example: a text frame with the final flag off
     * followed by two continuations, the last one final, produces a single String from all three
     * contents.
     */
    @Override
    protected void decode(final ChannelHandlerContext channelHandlerContext, final WebSocketFrame webSocketFrame, final List<Object> outputObjectList) throws Exception {

        final ByteBuf byteBuffer = webSocketFrame.content();

        // Frames of other kinds that arrive as final and are not continuations, such as ping, pong
        // or close, match no branch and produce no output.
        if (webSocketFrame instanceof TextWebSocketFrame && webSocketFrame.isFinalFragment()) {
            outputObjectList.add(webSocketFrame.content().toString(charset));
        } else if (webSocketFrame instanceof BinaryWebSocketFrame && webSocketFrame.isFinalFragment()) {
            decodeMessageBaseMsg(outputObjectList, byteBuffer);
        } else if(!webSocketFrame.isFinalFragment() || webSocketFrame instanceof ContinuationWebSocketFrame) {
            if (!(webSocketFrame instanceof ContinuationWebSocketFrame)) {
                // Only the first fragment is a Text or Binary frame; the continuations that follow
                // keep the kind recorded here.
                continuationText = webSocketFrame instanceof TextWebSocketFrame;
            }
            continuationBuffer.writeBytes(byteBuffer);

            if(webSocketFrame.isFinalFragment()) {
                if (continuationText) {
                    // Text is decoded only after all fragments are joined, so a multi-byte
                    // character split across two fragments still decodes correctly.
                    outputObjectList.add(continuationBuffer.toString(charset));
                } else {
                    decodeMessageBaseMsg(outputObjectList, continuationBuffer);
                }
                // Resets the indices so the next fragmented message starts from an empty buffer.
                continuationBuffer.clear();
            }
        }
    }

    /**
     * Reads the sections in the order the encoder writes them. An unregistered id yields a
     * RawMessage; a registered id yields an instance of its class, built from JSON or from a
     * no-arg constructor. The header sections are then set on the object, so they override any
     * same-named values that came from the JSON.
     */
    private void decodeMessageBaseMsg(final List<Object> outputObjectList, final ByteBuf byteBuffer) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        MessageBase messageBase = null;
        // -1 marks that the id has not been read yet, for the log message in the catch block.
        int messageTypeId = -1;
        try {
            messageTypeId = byteBuffer.readInt();

            final int sourceLength = byteBuffer.readInt();
            // A length larger than the remaining bytes, or a negative one, makes readCharSequence
            // throw a RuntimeException, which the catch block logs and rethrows.
            final String source    = byteBuffer.readCharSequence(sourceLength, StandardCharsets.UTF_8).toString();

            final int targetLength = byteBuffer.readInt();
            final String target    = byteBuffer.readCharSequence(targetLength, StandardCharsets.UTF_8).toString();

            final int operationIdlength = byteBuffer.readInt();
            final String operationId    = byteBuffer.readCharSequence(operationIdlength, StandardCharsets.UTF_8).toString();

            final int jsonPayloadLength = byteBuffer.readInt();
            final String jsonPayload    = byteBuffer.readCharSequence(jsonPayloadLength, StandardCharsets.UTF_8).toString();

            final int bodyLength = byteBuffer.readInt();
            // Checked before the array is allocated, so a corrupt or negative length fails with an
            // exception instead of allocating a huge or invalid array.
            if (bodyLength < 0 || bodyLength > byteBuffer.readableBytes()) {
                throw new IndexOutOfBoundsException("bodyLength: " + bodyLength + ", readableBytes: " + byteBuffer.readableBytes());
            }
            final byte[] bytesPayload = new byte[bodyLength];
            byteBuffer.readBytes(bytesPayload ,0, bodyLength);

            final Class<?> messageClass = messageTypesRepository.getMessageClass(messageTypeId);

            // The JSON stays unparsed inside the RawMessage, and the unknown id is kept as the
            // original code so it is not lost.
            if(messageClass == null) {
                //jeżeli nie znamy typu wiadomości
                final RawMessage message = new RawMessage(target, operationId, jsonPayload);
                message.setSource(source);
                message.setBytesPayload(bytesPayload);
                message.setOriginalMsgCode(messageTypeId);
                //wiadomość surowa
                messageBase = message;
            } else {
                if(jsonPayloadLength > 0) {
                    // A BarrelMessage wraps another message whose class is known only from
                    // origMessageType, so Gson cannot bind originalMessage while parsing the
                    // wrapper.
                    if(messageClass == BarrelMessage.class) {
                        // dwuetapowe rozpakowanie
                        final Gson gsonBarrel = new GsonBuilder().addDeserializationExclusionStrategy(new ExclusionStrategy() {
                            @Override
                            public boolean shouldSkipField(FieldAttributes f) {
                                return "originalMessage".equals(f.getName());
                            }
                            @Override
                            public boolean shouldSkipClass(Class<?> clazz) {
                                return false;
                            }
                        }).create();
                        // First pass: parse the wrapper with originalMessage skipped. The same
                        // JSON is then parsed as a tree, and that field is deserialized with gson
                        // as the class registered for origMessageType.
                        final BarrelMessage bMsg = gsonBarrel.fromJson(jsonPayload, BarrelMessage.class);
                        final JsonObject asJsonObject = JsonParser.parseString(jsonPayload).getAsJsonObject();
                        final Class<?> originClass = messageTypesRepository.getMessageClass(bMsg.getOrigMessageType());

                        final JsonElement originalMessageObject = asJsonObject.get("originalMessage");
                        final MessageBase mb = (MessageBase)gson.fromJson(originalMessageObject, originClass);
                        // applyAfterDeserialization runs only after the inner message is attached,
                        // and its return value becomes the decoded message.
                        messageBase = bMsg.setOriginalMessage(mb).applyAfterDeserialization();
                    } else {
                        messageBase = (MessageBase)gson.fromJson(jsonPayload, messageClass);
                    }
                } else {
                    // A zero-length JSON section requires a public no-arg constructor. Reflection
                    // failures here are checked exceptions, so they propagate from this method
                    // without passing through the RuntimeException log below.
                    messageBase = (MessageBase)messageClass.getConstructor().newInstance(); //brak treści JSON
                }
                messageBase.setMessageTypeId(messageTypeId);
                messageBase.setSource(source);
                messageBase.setTarget(target);
                messageBase.setOperationId(operationId);
                messageBase.setBytesPayload(bytesPayload);
            }
            outputObjectList.add(messageBase);
        } catch (RuntimeException e) {
            // messageBase is non-null only when the failure happened after the object was created,
            // so the log shows whether reading or populating failed.
            if(messageBase != null) {
                LOGGER.warn("Error decoding msgtypeid: {}, msg: {}", messageTypeId, messageBase);
            } else {
                LOGGER.warn("Error reading bytebuffer for msgtypeid: {}", messageTypeId);
            }
            //wyrzuć dalej.
            throw e;
        }
    }
}
