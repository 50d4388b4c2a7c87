package org.snmp4j.event;

import com.britevio.boom.snmp.UnknownSecurityName;

import java.util.EventObject;

import org.snmp4j.TransportMapping;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Address;
import org.snmp4j.transport.TransportListener;

/**
 * The <code>AuthenticationFailureEvent</code> is fired by a transport mapping if
 * a message could not be authenticated.
 *
 */
public class AuthenticationFailureEvent extends EventObject {

  private static final long serialVersionUID = -8623553792794471405L;

  private Address address;
  /**
   * Transient, so a deserialized event returns null from getTransport().
   */
  private transient TransportMapping transport;
  private BERInputStream message;
  private int error;
  /**
   * Null when the event is built with the five-argument constructor.
   */
  private UnknownSecurityName m_additionalData;

  /**
   * Create an authentication exception event.
   * @param source
   *    the <code>TransportListener</code> creating this event.
   * @param sourceAddress
   *    the <code>Address</code> from which the unauthenticated message has
   *    been received (if available).
   * @param transport
   *    the <code>TransportMapping</code> on which the message was received.
   * @param error
   *    an identifier of the error.
   * @param message
   *    the unauthenticated message as <code>BERInputStream</code>.
   */
  public AuthenticationFailureEvent(TransportListener source,
                                    Address sourceAddress,
                                    TransportMapping transport,
                                    int error,
                                    BERInputStream message) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
    this.address = sourceAddress;
    this.transport = transport;
    this.error = error;
    this.message = message;
  }

  /**
   * Builds the same event as the five-argument constructor and also records the
   * unknown-security-name details.
   */
  public AuthenticationFailureEvent(TransportListener source,
          Address sourceAddress,
          TransportMapping transport,
          int error,
          BERInputStream message, UnknownSecurityName additionalData)
  {
	  this(source, sourceAddress, transport, error, message);
	  this.m_additionalData = additionalData;
  }

  /**
   * Returns null unless the six-argument constructor was used.
   */
  public UnknownSecurityName getErrorDetails() {
		return m_additionalData;
	}
  public TransportMapping getTransport() {
    return transport;
  }

  public BERInputStream getMessage() {
    return message;
  }

  public int getError() {
    return error;
  }

  /**
   * Gets the source address of the received message.
   *
   * @return
   *    the <CODE>Address</CODE> of a received message or
   *    <code>null</code> if the address is not available.
   */
  public Address getAddress() {
    return address;
  }
}
