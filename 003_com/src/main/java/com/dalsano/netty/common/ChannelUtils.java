package com.dalsano.netty.common;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.ssl.SslHandler;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helper class for Netty channels
 */
public class ChannelUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ChannelUtils.class);
	/**
	 * Stays null if no X.509 factory is available, and then convertCertificates returns an empty
	 * array.
	 */
	private static CertificateFactory certificateFactory = null;

	static
	{
		try
		{
			certificateFactory = CertificateFactory.getInstance("X.509");
		}
		catch (CertificateException e)
		{
			LOGGER.warn("Could not get instance of the certificate factory ", e);
		}
	}

	private ChannelUtils()
	{
		// private utility constructor
	}

	/**
	 * Returns the peer certificates from the given channel.
	 * @param channel channel
	 * @return peer certificates
	 */
	public static Certificate[] getPeerCertificates(Channel channel)
	{
		X509Certificate[] certificates = new X509Certificate[0];
		try
		{
			// Looks for the handler registered under the name "ssl"; without a matching
			// SslHandler, the result is an empty array.
			ChannelHandler channelHandler = channel.pipeline().get("ssl");
			if (channelHandler instanceof SslHandler)
			{
				SslHandler sslHandler = (SslHandler) channelHandler;
				try
				{
					// This is the legacy javax.security.cert chain, which must be converted to
					// java.security.cert types below.
					certificates = sslHandler.engine().getSession().getPeerCertificateChain();
				}
				catch (UnsupportedOperationException e)
				{
					// the engine does not support the legacy chain, use the peer certificates instead
					Certificate[] peerCertificates = sslHandler.engine().getSession().getPeerCertificates();
					// This path returns the engine's certificates as they are, with no conversion.
					return peerCertificates;
				}
			}
		}
		catch (SSLPeerUnverifiedException e)
		{
			// ignore the exception and return empty certificates
		}

		// An unverified peer also ends here, with the still-empty array, so the caller gets zero
		// certificates.
		return convertCertificates(certificates);
	}

	/**
	 * Converts certificates to another type.
	 * @param x509Certificates certificates to convert
	 * @return converted certificates
	 */
	private static Certificate[] convertCertificates(X509Certificate[] x509Certificates)
	{
		Certificate[] result = new Certificate[x509Certificates.length];
		// This check comes after the array is sized, so even a non-empty input yields an empty
		// result without a factory.
		if (certificateFactory == null)
		{
			return new Certificate[0];
		}

		for (int i = 0; i < x509Certificates.length; i++)
		{
			try (ByteArrayInputStream is = new ByteArrayInputStream(x509Certificates[i].getEncoded()))
			{
				result[i] = certificateFactory.generateCertificate(is);
			}
			catch (Exception e)
			{
				LOGGER.warn("Could not convert certificate. index {}", i, e);
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Corresponding certificates:");
					for (int j = 0; j < x509Certificates.length; j++)
					{
						LOGGER.debug("cert[{}]: {}", j, x509Certificates[j]);
					}
				}
				// Once any conversion fails, the result stays empty, so a partial chain is never
				// returned.
				result = new Certificate[0];
			}
		}
		return result;
	}
}
