/*
 * Callback that receives the digest of a finished data chunk along with a path string.
 */
package com.dalsano.netty.common;

import com.dalsano.netty.digest.GeneralDigest;

public interface DataChunkFinishedListener
{
	void onDataChunkFinished(GeneralDigest digest, String abfPath);
}
