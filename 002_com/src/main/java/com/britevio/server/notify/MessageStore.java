/*
 * Persists notification messages to a file and reads them back. save writes a true marker before
 * each message and a single false after the last, and read loops on those markers, so the two
 * methods must keep the same format. An empty collection yields a file holding only the false
 * marker.
 */
package com.britevio.server.notify;

import com.britevio.log.RTLogger;
import com.britevio.shared.notify.NotificationMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class MessageStore {

    public static void save(Collection<NotificationMsg> msgs, File f) throws Exception {

        // Creates missing parent directories so that saving into a fresh notification directory
        // does not fail at open.
        if (f!=null && f.toPath().getParent()!=null && !Files.exists(f.toPath().getParent())){
            Files.createDirectories(f.toPath().getParent());
        }

        try (FileOutputStream fos = new FileOutputStream(f);
             DataOutputStream dos = new DataOutputStream(fos)) {
            for (NotificationMsg m : msgs) {
                dos.writeBoolean(true);
                m.write(dos);
            }
            dos.writeBoolean(false);


        }

    }

    public static Collection<NotificationMsg> read(File f) throws Exception {
        List<NotificationMsg> result = new LinkedList<>();

        // A missing or empty file gives an empty list. On a read error the problem is only logged,
        // and messages decoded before it are still returned.
        if (f.exists() && f.length() > 0) {
            try (FileInputStream fis = new FileInputStream(f);
                 DataInputStream dis = new DataInputStream(fis)) {
                while (dis.readBoolean()) {
                    NotificationMsg bm = new NotificationMsg();
                    bm.read(dis);
                    result.add(bm);
                }
            }catch (Exception e){
                RTLogger.print(1, "Error reading notifications from " + f.getAbsolutePath(), e);
            }
        }
        return result;
    }
}
