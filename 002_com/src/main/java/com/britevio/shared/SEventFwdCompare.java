/*
 * Compares forwarded events in two ways. isEqual checks a few fields directly and then compares a
 * long string built from many getters, while hash feeds a different set of fields into an MD5
 * object and returns its hex form for SEventFwd.getB2bHash. The two sets differ: for example, the
 * event text is hashed but isEqual does not compare it.
 */
package com.britevio.shared;

import com.britevio.shared.utils.MD5;
import com.britevio.shared.utils.ShabalUtils;

import java.nio.ByteBuffer;

public class SEventFwdCompare {

    /**
     * Checks ID, state, duplicates, annotation flag and TFA before building the two strings. The
     * severity test passes when the severities match or the new one is above zero: old 3 and new 5
     * passes, while old 3 and new 0 fails.
     */
    public static boolean isEqual(SEventFwd newSef, SEventFwd old){
        boolean isEq = false;
        if ( newSef.getID().equals(old.getID()) &&
                newSef.getState() == old.getState() &&
                newSef.getDuplicates() == old.getDuplicates() &&
                newSef.getAnnotationFlag() == old.getAnnotationFlag() &&
                newSef.getTFA() == old.getTFA() &&
                (newSef.getSeverityInt() == old.getSeverityInt() || newSef.getSeverityInt() > 0)) {
            StringBuilder otherNew = getStringBuilder(newSef);
            StringBuilder otherOld = getStringBuilder(old);

            isEq = otherNew.toString().equals(otherOld.toString());
        }

        return isEq;
    }

    /**
     * Feeds fields in a fixed order: state as one byte, ints and longs as big-endian bytes from
     * ByteBuffer, strings in the platform default charset, and the annotation count rather than
     * the annotation text. T1 and T5..T10 come through their getters, so each adds at most 512
     * characters, and an absent one adds no bytes. Changing the order or the set of fields changes
     * every hash value.
     */
    public static String hash(SEventFwd sef){
        MD5 md = new MD5();
        md.update((byte)sef.getState());
        md.update(ByteBuffer.allocate(Integer.SIZE / 8).putInt(sef.getDuplicates()).array());
        md.update(sef.getText().getBytes());
        md.update(ByteBuffer.allocate(Long.SIZE / 8).putLong(sef.getSTime()).array());
        md.update((byte)(sef.getAnnotationFlag()? 1:0));
        md.update(ByteBuffer.allocate(Integer.SIZE / 8).putInt(sef.getAnnotations().size()).array());
        md.update(ByteBuffer.allocate(Long.SIZE / 8).putLong(sef.getTFA()).array());
        md.update(ByteBuffer.allocate(Integer.SIZE/8).putInt(sef.getSeverityInt()).array());

        md.update(sef.getT1().getBytes());
        md.update(sef.getT5().getBytes());
        md.update(sef.getT6().getBytes());
        md.update(sef.getT7().getBytes());
        md.update(sef.getT8().getBytes());
        md.update(sef.getT9().getBytes());
        md.update(sef.getT10().getBytes());

        return ShabalUtils.getHex(md);
    }

    /**
     * Used for both events despite the parameter name. Booleans append as "true" or "false", and
     * the CA values pass through their getters, so only the first 1024 characters of each are
     * compared.
     */
    private static StringBuilder getStringBuilder(SEventFwd newSef) {
        StringBuilder sbNew = new StringBuilder();
        sbNew.append(newSef.getCA1());
        sbNew.append(newSef.getCA2());
        sbNew.append(newSef.getCA3());
        sbNew.append(newSef.getCA4());
        sbNew.append(newSef.getCA5());
        sbNew.append(newSef.getCA6());
        sbNew.append(newSef.getCA7());
        sbNew.append(newSef.getCA8());
        sbNew.append(newSef.getCA9());
        sbNew.append(newSef.getCA10());
        sbNew.append(newSef.getCA11());
        sbNew.append(newSef.getCA12());
        sbNew.append(newSef.getCA13());
        sbNew.append(newSef.getCA14());
        sbNew.append(newSef.getCA15());
        sbNew.append(newSef.getCloseMask());
        sbNew.append(newSef.getAnnotationFlag());
        sbNew.append(newSef.getAutoAction());
        sbNew.append(newSef.getAutoActionFlag());
        sbNew.append(newSef.getAutoActionNode());
        sbNew.append(newSef.getAutoActionTimeout());
        sbNew.append(newSef.getDeduplication());
        sbNew.append(newSef.getDeDuplicationKeyOnly());
        sbNew.append(newSef.getExtID());
        sbNew.append(newSef.getInstructionFlag());
        sbNew.append(newSef.getInstructionID());
        sbNew.append(newSef.getKeyConfigured());
        sbNew.append(newSef.getLockedFlag());
        sbNew.append(newSef.getMonitor());
        sbNew.append(newSef.getOpAction());
        sbNew.append(newSef.getOpActionFlag());
        sbNew.append(newSef.getSource());
        sbNew.append(newSef.getSrv());
        sbNew.append(newSef.getSrvtype());
        sbNew.append(newSef.getSTime());
        sbNew.append(newSef.getT1());
        sbNew.append(newSef.getT2());
        sbNew.append(newSef.getT3());
        sbNew.append(newSef.getT4());
        sbNew.append(newSef.getT9());
        sbNew.append(newSef.getTime());
        sbNew.append(newSef.getTypeA());
        sbNew.append(newSef.getTypeK());
        sbNew.append(newSef.getValue());
        sbNew.append(newSef.getVFA());
        return sbNew;
    }
}
