/*
 * Wraps a PerfAgt for IODataStream: send writes its toString form as one UTF string, or nothing
 * when unset, and read returns the next UTF string, not a PerfAgt.
 */
package com.britevio.agent;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.netty.service.events.PerfAgt;

import java.io.IOException;

public class PerfRecord implements IODataStream {
  public PerfAgt rec = null;
  
  public PerfRecord(PerfAgt rec) {
    this.rec = rec;
  }
  
  @Override
  public Object read(SDataInputStream dis) throws IOException {
    return dis.readUTF();
  }

  @Override
  public void send(SDataOutputStream dos) throws IOException {
    if (rec == null) return;
    dos.writeUTF(rec.toString());
  }
}
