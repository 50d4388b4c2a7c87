package com.britevio.server.jobs;

import java.io.File;
import java.io.FileFilter;

public class TooOldFiles implements FileFilter {
    public long m_maxTime = 0;
    String m_prefix = null;
    String m_suffix = null;
    
    /**
     * @param days files modified more than this many days ago are accepted
     * @param prefix required name prefix, or null for any
     * @param suffix required name suffix, or null for any
     */
    public TooOldFiles(int days, String prefix, String suffix) {
        // The long literal keeps the product in long arithmetic. Example: days=7 puts the cutoff
        // 604,800,000 ms before construction time.
        m_maxTime = System.currentTimeMillis() - days * 86400000l;   // 24 hours
        m_prefix = prefix;
        m_suffix = suffix;
    }
    
    @Override
    public boolean accept(File pathname) {
        String name  = pathname.getName();
        if(m_prefix != null) {
            if(name.startsWith(m_prefix) == false) return false;
        }
        if(m_suffix != null) {
            if(name.endsWith(m_suffix) == false) return false;
        }
        // Files modified exactly at the cutoff are kept. File.lastModified returns 0 for a missing
        // file, so such a file is accepted.
        if(pathname.lastModified() >= m_maxTime) return false;
        return true;
    }
}
